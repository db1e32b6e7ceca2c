/*
 * Sets one printer's paused flag to the value sent in the message, after a pause command has
 * passed the access check. The current state is neither read nor inverted, so the caller chooses
 * the new state. The optional event cause, null when absent, is forwarded to the printer manager,
 * and no reply message is returned.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class TogglePrinterPauseProcessor extends RemoteSessionMessageProcessor {

  public TogglePrinterPauseProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {

    PrinterLocator locator = new PrinterLocator(aMessage.getLongMandatory("printerLocator"));
    Boolean paused = aMessage.getBooleanMandatory("paused");

    SetPrinterPaused_CMD setPrinterPaused_CMD = new SetPrinterPaused_CMD(locator, paused);
    checkAccess(aService, setPrinterPaused_CMD);

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
    printerManager.setPaused(locator, paused, aMessage.get("eventCause", null, EventCause.class));

    return null;
  } // processSessionMessage

}

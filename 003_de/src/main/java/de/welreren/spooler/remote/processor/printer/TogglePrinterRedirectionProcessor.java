/*
 * Sets one printer's redirected flag to the value given in the message rather than flipping the
 * current one. The request is wrapped in a redirection command for the access check. The spooler's
 * printer manager then applies the flag together with the optional event cause, which is null when
 * absent. No reply message is produced.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class TogglePrinterRedirectionProcessor extends RemoteSessionMessageProcessor {

  public TogglePrinterRedirectionProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {

    Long locatorId = aMessage.getLongMandatory("printerLocator");
    Boolean redirected = aMessage.getBooleanMandatory("redirected");

    PrinterLocator locator = new PrinterLocator(locatorId);
    SetPrinterRedirected_CMD setPrinterRedirectedCmd = new SetPrinterRedirected_CMD(locator, redirected);
    checkAccess(aService, setPrinterRedirectedCmd);

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
    printerManager.setRedirected(locator, redirected, aMessage.get("eventCause", null, EventCause.class));

    return null;
  } // processSessionMessage

}

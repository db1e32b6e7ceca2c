/*
 * Pauses or resumes several printers in one request. The printer IDs are turned into a set of
 * locators, and the access check runs for each locator. Only after every locator has been checked
 * is the whole set handed to the printer manager in a single setPaused call, together with the
 * optional event cause.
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

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class SetPrintersPauseProcessor extends RemoteSessionMessageProcessor {

  public SetPrintersPauseProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    // The printers key is looked up ignoring case, and its values are treated as integers, each
    // widened to a long before it becomes a locator.
    Collection<Integer> locatorIds = (Collection<Integer>) aMessage.getCaseInsensitive("printers");

    Set<PrinterLocator> locators = locatorIds.stream()
        .map(Long::new)
        .map(PrinterLocator::new)
        .collect(Collectors.toSet());

    Boolean paused = aMessage.getBooleanMandatory("paused");

    for (PrinterLocator locator : locators) {
      SetPrinterPaused_CMD setPrinterPaused_CMD = new SetPrinterPaused_CMD(locator, paused);
      checkAccess(aService, setPrinterPaused_CMD);
    }

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
    printerManager.setPaused(locators, paused, aMessage.get("eventCause", null, EventCause.class));

    return null;
  } // processSessionMessage

}

/*
 * Opens a printer's queue for the requesting remote session and reports the outcome. The locator
 * is checked against the spooler's printer manager first. The session's own queue manager is then
 * asked to open the queue, and its boolean answer becomes the reply's action.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class OpenPrinterQueueProcessor extends RemoteSessionMessageProcessor {

  public OpenPrinterQueueProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {

    PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();
    RemotePrinterQueueManager queueManager = aService.getPrinterQueueManager();

    PrinterLocator locator = new PrinterLocator(aMessage.getLongMandatory("printerLocator"));
    // An unknown locator is rejected as an invalid message before the session's queue manager is
    // touched.
    if (printerManager.findByLocator(locator) == null) {
      throw new RemoteMessageProcessorException("there's no printer with locator[" + locator + "] found")
              .withDetails("no.printer.found.by-locator")
              .with("printerLocator", locator)
              .withCode("invalid-message");
    }

    // The reply echoes the numeric printer ID; action is accepted when openQueue returns true and
    // ignored when it returns false.
    return new RemoteMessage()
            .withType("openPrinterQueue")
            .with("printerLocator", locator.getPrinterID())
            .withAction(queueManager.openQueue(locator) ? "accepted" : "ignored");

  } // processSessionMessage

}

/*
 * Refreshes the status of one printer for the requesting session and sends it back. The session's
 * queue manager computes the status from the locator. The reply, typed updatePrinterStatus, echoes
 * the original numeric ID along with that status, and no access check or spooler printer manager
 * is involved.
 */
package de.welreren.spooler.remote.processor.printer;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;
import de.welreren.spooler.remote.printer.RemotePrinterStatus;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdatePrinterStatusProcessor extends RemoteSessionMessageProcessor {

  public UpdatePrinterStatusProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {

    Long locatorId = aMessage.getLongMandatory("printerLocator");

    RemotePrinterQueueManager queueManager = aService.getPrinterQueueManager();
    RemotePrinterStatus printerStatus = queueManager.updatePrinterStatus(new PrinterLocator(locatorId));

    return new RemoteMessage()
            .withType("updatePrinterStatus")
            .with("printerLocator", locatorId)
            .with("status", printerStatus);

  } // processSessionMessage

}

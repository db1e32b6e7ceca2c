/*
 * Handles a remote session request that moves one job within a printer's queue. The printer
 * locator, job locator and action are read from the message and wrapped in a command that is
 * passed to the access check. Only after that check does the matching reposition method on the
 * spooler's printer manager run. No reply message is produced, and null is returned on success.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;

import de.welreren.spooler.job.command.MoveJobInQueue_CMD;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class MovePrinterQueueJobProcessor extends RemoteSessionMessageProcessor {

  public MovePrinterQueueJobProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {

    PrinterLocator printerLocator = new PrinterLocator(aMessage.getLongMandatory("printerLocator"));
    JobLocator jobLocator = aMessage.getMandatory("jobLocator", JobLocator.class);
    String action = aMessage.getStringMandatory("action");

    // The command carries the raw action string, so an unrecognised action still goes through the
    // access check before the switch rejects it.
    MoveJobInQueue_CMD moveJobInQueue_CMD = new MoveJobInQueue_CMD(printerLocator, jobLocator, action);
    checkAccess(aService, moveJobInQueue_CMD);

    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();

    switch(action) {
      case "moveUp":
        printerManager.moveJobUp(printerLocator, jobLocator);
        break;

      case "moveDown":
        printerManager.moveJobDown(printerLocator, jobLocator);
        break;

      case "moveTop":
        printerManager.moveJobTop(printerLocator, jobLocator);
        break;

      case "moveBottom":
        printerManager.moveJobBottom(printerLocator, jobLocator);
        break;

      // Any action other than the four exact, case-sensitive names above ends in an exception that
      // carries the offending value as a detail.
      default:
        throw new RemoteMessageProcessorException("unknown action type[" + action + "]").withDetails("unknown.action-type").with("action", action);
    }

    return null;

  } // processSessionMessage

}

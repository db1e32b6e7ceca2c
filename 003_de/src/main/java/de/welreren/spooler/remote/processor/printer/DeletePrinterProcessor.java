/*
 * Handles a remote request to delete one printer: it reads the mandatory locator id, runs an
 * access check for a delete command, then asks the spooler's printer manager to delete it with the
 * optional event cause. Success returns null, and a failure becomes a reply of type error carrying
 * the locator id and the request's correlation id.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.exception.NonEmptyQueueDeleteException;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Processes the deletion of a printer.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: DeletePrinter__REQ
 * <ul>
 *   <li>printerLocator/>long</li>
 *   <li>eventCause/>EventCause, optional.</li>
 * </ul>
 * Returns an error message if the printer couldn't be deleted, otherwise nothing.
 *
 * @see DeleteAllPrintersProcessor
 */
public class DeletePrinterProcessor extends RemoteSessionMessageProcessor {

    /**
     * Failures in reading the id or in the access check propagate out of this method, because they
     * happen before the try block; only deletion failures become a reply.
     */
    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {

        // initializations ...
        Long locatorId = aMessage.getLongMandatory("printerLocator");
        PrinterLocator printerLocator = new PrinterLocator(locatorId);
        checkAccess(aService, new DeletePrinter_CMD(printerLocator));
        PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        // Stays null unless a catch below fills it, and that alone decides whether anything is
        // returned.
        RemoteMessage errorMessage = null;

        // delete printer
        try {
            // The event cause is null when absent. A non-empty queue gets its own error code and
            // the printer name, and any other exception maps to code undefined with its message.
            printerManager.deletePrinter( printerLocator, aMessage.get("eventCause", null, EventCause.class) );
        } catch (NonEmptyQueueDeleteException e) {
            // no immediate delete possible
            errorMessage =  new RemoteMessage()
                                    .with("printer", e.getPrinterName())
                                    .withErrorCode("queue-not-empty")
                                    .withMessage("can't delete printer -> printer queue is not empty")
                                    .withCorrelationID(aMessage);
        } catch (Exception e) {
            // something went wrong ...
            errorMessage = new RemoteMessage()
                                   .withErrorCode("undefined")
                                   .withMessage( e.getMessage() );
        }

        // return null if everything was ok
        return errorMessage == null ? null : errorMessage
                                                    .withType("error")
                                                    .with("printerLocator", locatorId)
                                                    .withCorrelationID(aMessage);
    }
}

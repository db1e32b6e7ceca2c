package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;

/**
 * <p>Processes the closing of a printer queue.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: ClosePrinterQueue__REQ
 * <ul>
 *   <li>printerLocator/>long (the ID of the printer)</li>
 * </ul>
 * Response: ClosePrinterQueue__REP
 * <ul>
 *   <li>printerLocator/>long (the ID of the printer)</li>
 *   <li>action/>accepted or ignored</li>
 * </ul>
 */
public class ClosePrinterQueueProcessor implements RemoteMessageProcessor {

    /**
     * A printer that cannot be found is rejected unless the action says it was deleted. The reply
     * says whether closeQueue actually closed something.
     */
    @Override
    public RemoteMessage processMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // initializations...
        PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        RemotePrinterQueueManager queueManager = aService.getPrinterQueueManager();
        // The action is optional. It matters only when the printer is no longer known to the
        // manager.
        String action = aMessage.getString("action", null);
        // The locator is mandatory, and a missing value fails the request before any lookup.
        PrinterLocator printerLocator =  new PrinterLocator(aMessage.getLongMandatory("printerLocator"));

        // get the printer -> check, if printer with that locator exists and action other than "deleted"
        if ((printerManager.findByLocator(printerLocator) == null) && (!"deleted".equalsIgnoreCase(action))) {
            // An unknown printer is rejected unless the action is "deleted" (any case). That still
            // lets the queue of a removed printer be closed.
            throw new RemoteMessageProcessorException("there's no printer with locator "+ printerLocator +" found")
                          .withDetails("no.printer.found.by-locator")
                          .with("printerLocator", printerLocator)
                          .withCode("invalid-message");
        }

        // close the queue
        return new RemoteMessage()
                       .withType("closePrinterQueue")
                       .withAction(queueManager.closeQueue(printerLocator) ? "accepted" : "ignored")
                       .with("printerLocator", printerLocator.getPrinterID());
    }
}

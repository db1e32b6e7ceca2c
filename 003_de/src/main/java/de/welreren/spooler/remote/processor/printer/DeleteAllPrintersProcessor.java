/*
 * Deletes each printer the printer manager enumerates, one at a time, after a single access check
 * for the delete-all command. Each deletion goes through deletePrinterAndResolveConflicts with the
 * request's optional event cause, and nothing is returned.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.command.DeleteAllPrinters_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.Iterator;

/**
 * <p>Processes the deletion of all printers.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: DeleteAllPrinters__REQ
 * <ul>
 *   <li>eventCause/>EventCause, optional.</li>
 * </ul>
 *
 * @see DeletePrinterProcessor
 */
public class DeleteAllPrintersProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // initializations ...
        checkAccess(aService, new DeleteAllPrinters_CMD());
        PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();

        // do it
        Iterator<?> it = printerManager.enumerate().iterator();
        // With no printers the loop body never runs, and the request still returns null.
        while (it.hasNext()) {
            // Each element is cast to PrinterDescriptor to get its locator. The event cause is
            // read from the message again on every pass, with null as the default when it is
            // absent.
            printerManager.deletePrinterAndResolveConflicts(((PrinterDescriptor) it.next()).getPrinterLocator(), aMessage.get("eventCause", null, EventCause.class));
        }

        // nothing to return
        return null;
    }
}

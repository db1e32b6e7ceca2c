/*
 * Creates a printer from the descriptor in the request. An access check is made for a create
 * command built from that same descriptor, and the optional event cause is handed to the printer
 * manager. No reply message is built.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Processes the creation of a printer.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: CreatePrinter__REQ
 * <ul>
 *   <li>printer/>PrinterDescriptor</li>
 *   <li>eventCause/>EventCause, optional.</li>
 * </ul>
 */
public class CreatePrinterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // initializations ...
        PrinterDescriptor printerDescriptor = aMessage.getMandatory("printer", PrinterDescriptor.class);
        // The command wraps the exact descriptor about to be created, and the check runs before
        // the printer manager is fetched or changed.
        checkAccess(aService, new CreatePrinter_CMD(printerDescriptor));
        PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();

        // create printer
        printerManager.createPrinter(printerDescriptor, aMessage.get("eventCause", null, EventCause.class));

        // Returning null means this request produces no reply of its own, even on success.
        return null;
    }
}

/*
 * Deletes every printer the manager enumerates. It uses the conflict-resolving delete, so
 * redirections that point at a deleted printer are cleared too.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManager;

import java.util.Iterator;

public class DeleteAllPrinters_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public DeleteAllPrinters_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        PrinterManager printerManager = getConnection().getSpooler().getPrinterManager();
        // The first delete that throws ends the loop and the exception propagates, so printers
        // later in the enumeration stay in place.
        for (Iterator it = printerManager.enumerate().iterator(); it.hasNext();) {

            printerManager.deletePrinterAndResolveConflicts(((PrinterDescriptor) it.next()).getPrinterLocator());
        }
    }
}

/*
 * Cancels a running printer import for the client by looking up the PrinterImportManager stored as
 * a session property under the command's session ID and asking it to cancel.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.CancelPrinterImport_CMD;
import de.welreren.spooler.printer.importing.PrinterImportManager;

public class CancelPrinterImport_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public CancelPrinterImport_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception {
        CancelPrinterImport_CMD command = (CancelPrinterImport_CMD) aMessage;
        PrinterImportManager importManager = (PrinterImportManager) getConnection().getSessionProperty(command.getSessionID());
        // If nothing is stored under that ID, for instance after the start processor's notifier
        // removed its entry, the processor throws instead of cancelling.
        if (importManager == null) {
            throw new RuntimeException("Unable to cancel import: No import manager found.");
        }
        importManager.cancelImport();
    }
}

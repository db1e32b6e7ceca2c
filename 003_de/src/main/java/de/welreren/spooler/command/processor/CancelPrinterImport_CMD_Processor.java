/*
 * Cancels a running printer import. It looks up the PrinterImportManager stored as a session
 * property under the command's session ID and calls cancelImport on it.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.CancelPrinterImport_CMD;
import de.welreren.spooler.printer.importing.PrinterImportManager;

public class CancelPrinterImport_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public CancelPrinterImport_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception {

        final CancelPrinterImport_CMD command = (CancelPrinterImport_CMD) aMessage;

        final PrinterImportManager importManager = (PrinterImportManager) getConnection().getSessionProperty(command.getSessionID());
        // A missing entry raises a RuntimeException; the start processor removes its entry when an
        // import completes, fails or is canceled.
        if (importManager == null) {
            throw new RuntimeException("Unable to cancel import: No import manager found.");
        }
        importManager.cancelImport();
    }
}

/*
 * Starts an asynchronous printer import for a client and keeps the running import reachable so it
 * can be cancelled. A PrinterImportManager is built over the spooler's printer manager, with a log
 * file in the config directory, and stored as a session property under the notifier's session ID
 * before it starts. The notifier reports progress through the connection, and on any of its three
 * end states it removes that session property again.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.StartPrinterImport_CMD;
import de.welreren.spooler.printer.importing.ImportProcessNotifier;
import de.welreren.spooler.printer.importing.PrinterImportManager;

import java.io.File;
import java.net.URL;

public class StartPrinterImport_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public StartPrinterImport_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception {
        StartPrinterImport_CMD command = (StartPrinterImport_CMD) aMessage;

        // Each end callback first lets the base notifier report the outcome, then drops the stored
        // manager, so a later cancel command finds nothing to cancel.
        ImportProcessNotifier notifier = new ImportProcessNotifier(getConnection()) {
            @Override
            public void setImportCanceled(int aNumberOfPrintersImportedSuccessfully, int aNumberOfPrintersUnableToImport, URL aLinkToLogFile) {
                super.setImportCanceled(aNumberOfPrintersImportedSuccessfully, aNumberOfPrintersUnableToImport, aLinkToLogFile);
                releasePrinterManager();
            }

            @Override
            public void setImportCompleted(int aNumberOfPrinterImportedSuccessfully, int aNumberOfPrintersUnableToImport, URL aLinkToLogFile) {
                super.setImportCompleted(aNumberOfPrinterImportedSuccessfully, aNumberOfPrintersUnableToImport, aLinkToLogFile);
                releasePrinterManager();
            }

            @Override
            public void setImportFailed(String aMessage) {
                super.setImportFailed(aMessage);
                releasePrinterManager();
            }

            private void releasePrinterManager() {
                getConnection().removeSessionPropery(getSessionID());
            }
        };

        // The import log is written to printer-import-log.xml inside the configured config
        // directory.
        PrinterImportManager importManager = new PrinterImportManager(getConnection().getSpooler().getPrinterManager(), notifier,
                                                                      new File(getConnection().getSpooler().getConfig().getConfigdir(), "printer-import-log.xml"));
        // The manager is stored before the import starts, so the notifier's removal at the end of
        // the import comes after this insertion.
        getConnection().setSessionProperty(notifier.getSessionID(), importManager);
        importManager.doImportAssync(command.getXmlPrinterDescription(), command.isClearExistingPrinters());
    }
}

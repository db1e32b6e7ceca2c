/*
 * Starts an asynchronous printer import from the XML description in the command, optionally
 * clearing existing printers first. A notifier bound to the connection reports the outcome. The
 * PrinterImportManager is built from the spooler's printer manager, that notifier and a log file
 * in the internal config directory. It is stored as a session property under the notifier's
 * session ID so a later cancel command can find it. When the import completes, fails or is
 * canceled, the notifier removes that property again.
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

    public void processMessage(Object aMessage) throws Exception {

        final StartPrinterImport_CMD command = (StartPrinterImport_CMD) aMessage;

        final ImportProcessNotifier notifier = new ImportProcessNotifier(getConnection()) {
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
            // getSessionID here is the notifier's own, the same key used when storing the manager,
            // so this import's entry is the one removed.
            private void releasePrinterManager() {
                getConnection().removeSessionPropery(getSessionID());
            }
        };

        final PrinterImportManager importManager = new PrinterImportManager(getConnection().getSpooler().getPrinterManager(),
                                                                            notifier,
                                                                            new File(getConnection().getSpooler().getConfig().getInternalConfigDirectoryStr(),
                                                                                     "printer-import-log.xml"));
        // The manager is registered before the import starts, so a callback arriving right after
        // the start still finds the entry to remove.
        getConnection().setSessionProperty(notifier.getSessionID(), importManager);
        importManager.doImportAssync(command.getXmlPrinterDescription(), command.isClearExistingPrinters());
    }
}

/*
 * Moves printer definitions out of an XML config into a Prevayler-backed printer store. main uses
 * the first argument or ../etc/config.xml, deletes any existing ../etc/printers store and calls
 * doImport. doImport parses the XML, starts the DAO and a PrinterManagerImpl over it, and feeds
 * the document to PrinterImportManager through a notifier that only logs. It then saves a
 * .migrated copy of the config and rewrites the original with an empty printers element. The
 * manager and the DAO are stopped even when the import throws.
 */
package de.welreren.util.printer.migration.version_3_4;

import com.lh.util.DOM;
import com.lh.util.Files;

import de.welreren.spooler.dao.printer.prevayer.PrevaylerPrinterDAO;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.importing.ImportProcessNotifier;
import de.welreren.spooler.printer.importing.PrinterImportManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * import printer definitions from config.xml into prevayler based printer-DAO
 *
 */
public class ImportPrinters_3_2 {

    protected static final Logger          log = Logger.getLogger("spooler.import-printers.3_2");

    public static void main(String[] args) throws Exception {
        
        // These paths resolve against the working directory, so etc is looked for one level above
        // where the tool is started.
        File etcDir = new File("..", "etc");
        File sourceFile = args.length < 1 ? new File(etcDir, "config.xml") : new File(args[0]);
        if (sourceFile.isDirectory()) throw new IllegalArgumentException("source-file can't be directory: " + sourceFile.getAbsolutePath());
        if (!sourceFile.exists()) throw new IllegalArgumentException("source-file does not exist: " + sourceFile.getAbsolutePath());
        
        File printerPrevaylerBase = new File(etcDir, "printers");
        // Deleting the old store makes each run start from an empty printer DAO instead of adding
        // to the printers of an earlier run.
        if (printerPrevaylerBase.exists())
            Files.delete(printerPrevaylerBase);
        
        new ImportPrinters_3_2().doImport(sourceFile, printerPrevaylerBase);
    }


    /** 
     * empty the <printers> section in <config> file 
     */
    private void trimAllPrinters(Document aDoc, File aResultFile) throws Exception {
        
        // Only the first printers element is replaced, and its empty successor is appended to the
        // root. removeChild throws if that element is not a direct child of the root, and with no
        // printers element at all the document is written back unchanged.
        NodeList nodeList = aDoc.getElementsByTagName("printers");
        if (nodeList.getLength() > 0) {
            Node printers = nodeList.item(0);
            aDoc.getDocumentElement().removeChild(printers);
            aDoc.getDocumentElement().appendChild(aDoc.createElement("printers"));
        }
        
        // The writer is closed after serializing, so buffered output reaches the file.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aResultFile, false), "UTF8"));
        try {
            DOM.serialize(aDoc, out);
        } finally {
            out.close();
        }
    }


    public void doImport(File aConfigXML, File aPrintersPrevaylerBase) throws Exception {
        
        PrevaylerPrinterDAO dao = null;
        PrinterManager      printerManager = null;
        try {
            // The same parsed Document is trimmed and written back later, so the printers are
            // imported before the element is emptied.
            Document document = DOM.parseXmlFile(aConfigXML.getAbsolutePath(), false);
            dao = new PrevaylerPrinterDAO(aPrintersPrevaylerBase.getAbsolutePath());
            dao.start();
            printerManager = new PrinterManagerImpl(dao, new RAMQueueDAO());
            printerManager.start();
            
            
            // The anonymous notifier passes null to its superclass and only logs. Progress is
            // logged when the count is a multiple of 100, e.g. 200, and a failure message is
            // dropped with just "import failed" logged.
            new PrinterImportManager(printerManager, new ImportProcessNotifier(null) {
                
                public void setImportStarted() {
                    log.info("import started");
                }
                public void setImportProgress(int aNumberOfPrintersImported) {
                    if (aNumberOfPrintersImported % 100 == 0)
                        log.info("import progress: " + aNumberOfPrintersImported);
                }
                public void setImportCompleted(int aNumberOfPrinterImportedSuccessfully, int aNumberOfPrintersUnableToImport, URL aLinkToLogFile) {
                    log.info("import complete: [" + aNumberOfPrinterImportedSuccessfully + "]  printers imported,  [" 
                             + aNumberOfPrintersUnableToImport + "] printers failed to import");
                }
                public void setImportCanceled(int aNumberOfPrintersImportedSuccessfully, int aNumberOfPrintersUnableToImport, URL aLinkToLogFile) {
                    log.info("import canceled: [" + aNumberOfPrintersImportedSuccessfully + "]  printers imported,  [" 
                                              + aNumberOfPrintersUnableToImport+ " printers failed to import");
                }
                public void setImportFailed(String aMessage) {
                    log.info("import failed");
                }
            }, new File("etc")).doImport(document, true);
            
            

            // keep a copy of the source file and empty the printers list in the original
            Files.copy(aConfigXML, new File(aConfigXML.getParentFile(), aConfigXML.getName() + ".migrated"));
            // This step is reached only if the import call returned normally; an exception there
            // leaves the config file as it was.
            trimAllPrinters(document, aConfigXML);
            
        } finally {
            // The manager is stopped before the DAO it writes through, which is the reverse of the
            // start order.
            if (printerManager != null)
                printerManager.stop();
            if (dao != null)
                dao.stop();
        }
    }
}

package de.welreren.spooler.oms2oms.migration.version_3_5;

import com.lh.spooler.prevayler.Core;
import com.lh.spooler.prevayler.InitCore_TX;
import com.lh.spooler.workflow.JobHandlerPrevayler;
import com.lh.util.Files;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * Die Klasse dient zum migrieren persistenter daten von der version 3.4 auf die
 * version 3.5
 * 
 */
public class ImportCore_3_4 {
    
    /**
     * fach log
     */
    protected static final Logger log = Logger.getLogger("spooler.migration.import.core.3_4->3_5");
    
    /**
     * Hauptprogramm
     * 
     * @param args Dateiname, von welchem geladen wird
     * @throws Exception wenn die Datei nicht gefunden wird
     */
    public static void main(String[] args) throws Exception {
        // With no argument the import reads "core_3_4.dat" from the working directory.
        String fileName = args.length < 1? "core_3_4.dat" : args[0];
        
        File sourceFile = new File(fileName);
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("core-data source-file can't be directory");
        }
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException("core-data source-file does not exist");
        }
        
        /**
         * Das Zielverzeichnis loeschen, wenn bestehend
         */
        File prevaylerBase = new File("data", "core");
        // The target store under data/core is wiped first, so the import always starts from an
        // empty store and never merges with earlier data.
        if (prevaylerBase.exists()) {
            Files.delete(prevaylerBase);
        }
        
        new ImportCore_3_4().doImport(prevaylerBase, sourceFile);
    }
    
    /**
     * Import Daten von 3.4 version
     * 
     * @param aPrevaylerBase verzeichnis, wohin Daten gespeichert werden
     * @param aSourceFile ausgangsdatei 
     * @throws Exception alle exceptions
     */
    public void doImport(File aPrevaylerBase, File aSourceFile) throws Exception {
        FileReader reader = null;
        Prevayler prevayler = null;
        try {
                    /**
                     * laden von xstream
                     */
                    reader = new FileReader(aSourceFile);
                    XStream serializer = new XStream();
                    // the file is this spooler's own export: any type in it is read
                    serializer.addPermission(AnyTypePermission.ANY);
                    Core core = (Core)serializer.fromXML(reader);
                    log.info("core-data loaded");
                    
                    /**
                     * speichern von prevayler
                     */
                    PrevaylerFactory factory = new PrevaylerFactory();
                    // Transaction deep copy is off and the journal file rolls over at 1024 * 100 =
                    // 102400 bytes.
                    factory.configureTransactionDeepCopy(false);
                    factory.configureJournalFileSizeThreshold(1024 * 100);
                    prevayler = JobHandlerPrevayler.getCorePrevayler(factory, aPrevaylerBase.getAbsolutePath());
                    // The whole deserialized core is handed to the store in a single transaction.
                    prevayler.execute(new InitCore_TX(core));
                    log.info("core-data saved -> size: " + core.size());
        }
        finally {
            if (reader != null) {
                reader.close();
            }
            // The snapshot runs in finally, so it is taken even when the import transaction
            // failed, as long as the store was opened.
            if (prevayler != null) {
                prevayler.takeSnapshot();
                prevayler.close();
            }
        }
    }
}

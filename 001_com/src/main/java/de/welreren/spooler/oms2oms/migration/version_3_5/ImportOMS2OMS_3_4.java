package de.welreren.spooler.oms2oms.migration.version_3_5;

import com.lh.util.Files;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.dao.oms2oms.ram.RAMOMS2OMSDAO;

import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

/**
 * Die Klasse dient zum migrieren persistenter daten von der version 3.4 auf die
 * version 3.5
 * 
 */
public class ImportOMS2OMS_3_4 {
    
    /**
     * fach log
     */
    protected static final Logger log = Logger.getLogger("spooler.migration.import.oms2oms.3_4->3_5");
    
    /**
     * Hauptprogramm
     * 
     * @param args Dateiname, von welchem geladen wird
     * @throws Exception wenn die Datei nicht gefunden wird
     */
    public static void main(String[] args) throws Exception {
        // With no argument the import reads "oms2oms_3_4.xml" from the working directory.
        String fileName = args.length < 1? "oms2oms_3_4.xml" : args[0];
        
        File sourceFile = new File(fileName);
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("oms2oms-data source-file can't be directory");
        }
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException("oms2oms-data source-file does not exist");
        }
        
        /**
         * Das Zielverzeichnis loeschen, wenn bestehend
         */
        File oms2omsPrevaylerBase = new File("data", "oms2oms");
        // The target store under data/oms2oms is wiped first, so the import never merges with
        // earlier data.
        if (oms2omsPrevaylerBase.exists()) {
            Files.delete(oms2omsPrevaylerBase);
        }
        
        new ImportOMS2OMS_3_4().doImport(oms2omsPrevaylerBase, sourceFile);
    }
    
    /**
     * Import Daten von 3.4 version
     * 
     * @param aOMS2OMSPrevaylerBase verzeichnis, wohin Daten gespeichert werden
     * @param aSourceFile ausgangsdatei 
     * @throws Exception alle exceptions
     */
    public void doImport(File aOMS2OMSPrevaylerBase, File aSourceFile) throws Exception {
        FileReader reader = null;
        try {
            reader = new FileReader(aSourceFile);
            
            /**
             * laden von xstream
             */
            XStream serializer = new XStream();
            // the file is this spooler's own export: any type in it is read
            serializer.addPermission(AnyTypePermission.ANY);
            // The XML must hold a serialized RAMOMS2OMSDAO, otherwise the cast throws
            // ClassCastException.
            RAMOMS2OMSDAO ramDAO = (RAMOMS2OMSDAO)serializer.fromXML(reader);
            log.info("oms2oms-data loaded");
            
            /**
             * speichern von prevayler
             */
            PrevaylerOMS2OMSDAO prevaylerDAO = new PrevaylerOMS2OMSDAO(aOMS2OMSPrevaylerBase.getAbsolutePath());
            // The DAO must be started before the RAM data is set, and the snapshot is taken before
            // stop, so the imported state is written as one snapshot.
            prevaylerDAO.start();
            prevaylerDAO.setRAMDAO(ramDAO);
            prevaylerDAO.getPrevayler().takeSnapshot();
            prevaylerDAO.stop();
            
            log.info("oms2oms-data saved");
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}

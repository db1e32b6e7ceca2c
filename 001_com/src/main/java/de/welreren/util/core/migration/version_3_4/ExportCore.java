/*
 * Exports the 3.4 core prevalent system as XML. main picks the destination file (default
 * core_3_4.dat), refuses a directory and deletes an existing file. doExport then loads the Core
 * from data/core through getCore and writes it with XStream. The resulting file is the input
 * expected by MigrateVersionExportCore.
 */
package de.welreren.util.core.migration.version_3_4;

import com.lh.spooler.prevayler.Core;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class ExportCore {    
    
    /** logging facility */
    protected static final Logger log = Logger.getLogger("spooler.migration.export.3_4");
    
    public static void main(String[] args) throws Exception  {
        final String fileName = args.length < 1  ? "core_3_4.dat" : args[0];
        
        File destinationFile = new File(fileName);
        if (destinationFile.isDirectory()) {
            throw new IllegalArgumentException("core export destination file can't be directory");
        }
        if (destinationFile.exists()) {
            destinationFile.delete();
        }        
        new ExportCore().doExport(new File("data", "core"), destinationFile);
    }
    
    public void doExport(final File aPrevaylerBase, final File aDestinationFile) throws Exception {        
        PrevaylerFactory factory = new PrevaylerFactory();
        // Same factory settings as the 3.3 import: no transaction deep copy and a 102400-byte
        // journal threshold.
        factory.configureTransactionDeepCopy(false);
        factory.configureJournalFileSizeThreshold(1024 * 100);
        
        log.info("loading core data....");
        Core core = getCore(factory, aPrevaylerBase);
        log.info("core data loaded");        
        FileWriter writer = null;
        try {
            // The false flag truncates the file, so an existing export is overwritten rather than
            // appended to.
            writer = new FileWriter(aDestinationFile, false);
            XStream serializer = new XStream();
            // XStream walks the whole Core object graph, so the file size grows with the number of
            // jobs it holds.
            serializer.toXML(core, writer);
        } finally {
            if (writer  != null) {
                writer.close();
            }            
        }
        log.info("core data exported to the file: " + aDestinationFile.getAbsolutePath() + "  -> size: " + core.size());
    }
    
    /**
     * The directory must be configured before create() is called; the Prevayler is closed in
     * finally after the recovered Core has been returned.
     */
    public Core getCore(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        Prevayler prevayler  = null;
        try {
            aFactory.configurePrevalentSystem(new Core());
            aFactory.configurePrevalenceDirectory(aPrevaylerBase.getAbsolutePath());
            prevayler = aFactory.create();
            return (Core) prevayler.prevalentSystem();
        } finally {
            if (prevayler != null) {
                prevayler.close();
            }
        }
    }
}

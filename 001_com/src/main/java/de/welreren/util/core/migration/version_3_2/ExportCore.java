/*
 * Command-line entry point and helpers for the 3.2 core export, built on Prevayler prevalence
 * directories and Java serialization. main resolves the destination file and then calls doExport,
 * which always throws, so a run stops after any existing destination file has been deleted.
 * getCore and getGUID each configure the shared factory through getCorePrevayler or
 * getGUIDPrevayler, then create a second Prevayler from that same configuration to read the
 * prevalent system. save and load are the serialization pair for CoreData, and ImportCore_3_2 uses
 * load to read the export.
 */
package de.welreren.util.core.migration.version_3_2;

import com.lh.spooler.prevayler.Core;
import com.lh.spooler.prevayler.GUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class ExportCore {

    /** logging facility */
    protected static final Logger log = Logger.getLogger("spooler.migration.export.3_2");
    
    public static void main(String[] args) throws Exception {
        // With no argument the file name is core_3_2.dat, resolved against the working directory.
        String fileName = args.length < 1 ? "core_3_2.dat" : args[0];
        
        File destinationFile = new File(fileName);
        if (destinationFile.isDirectory()) {
            throw new IllegalArgumentException("core-data destinationFile can't be directory");
        }
        // The delete happens before doExport runs, so an existing file is gone even though the
        // export then fails.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        
        // The core and ID prevalence bases are fixed at data/core and data/id under the working
        // directory.
        new ExportCore().doExport(new File("data", "core"), new File("data", "id"), destinationFile);
    }
    
    public void doExport(File aCorePrevaylerBase, File aGUIDPrevaylerBase, File aDestinationFile) throws Exception {
        throw new RuntimeException("you can't use the 3.3 version of spooler to perfom doExport operation on 3.2 spooler installation!");
    }
    
    /**
     * The Prevayler from getCorePrevayler only configures the factory and is closed at once; the
     * second one from aFactory.create() is closed in finally.
     */
    public Core getCore(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        Prevayler prevayler = null;
        try {
            getCorePrevayler(aFactory, aPrevaylerBase).close();
            prevayler = aFactory.create();
            prevayler.prevalentSystem();
            return (Core) prevayler.prevalentSystem();
        } finally {
            if (prevayler != null) {
                prevayler.close();
            }
        }
    }
    
    /**
     * Same two-step sequence as getCore, but for the ID generator: the factory configured by
     * getGUIDPrevayler is reused by the second create call.
     */
    public GUIDGenerator getGUID(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        Prevayler prevayler = null;
        try {
            getGUIDPrevayler(aFactory, aPrevaylerBase).close();
            prevayler = aFactory.create();
            prevayler.prevalentSystem();
            return (GUIDGenerator) prevayler.prevalentSystem();
        } finally {
            if (prevayler != null) {
                prevayler.close();
            }
        }
    }
    
    /**
     * Configuring the factory is a lasting side effect: any later aFactory.create() reuses this
     * GUIDGenerator and directory, which is what getGUID relies on.
     */
    public Prevayler getGUIDPrevayler(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        aFactory.configurePrevalentSystem(new GUIDGenerator());
        aFactory.configurePrevalenceDirectory(aPrevaylerBase.getAbsolutePath());
        Prevayler p = aFactory.create();
        p.prevalentSystem(); // manually trigger loading data
        return p;
    }
    
    /**
     * The fresh Core is only the starting system; once prevalentSystem() is called, the state
     * recovered from the directory is what create hands back.
     */
    public Prevayler getCorePrevayler(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
        aFactory.configurePrevalentSystem(new Core());
        aFactory.configurePrevalenceDirectory(aPrevaylerBase.getAbsolutePath());
        Prevayler p = aFactory.create();
        p.prevalentSystem(); // manually trigger loading data
        return p;
    }
    
    /**
     * Writes exactly one object, so load must read back exactly one CoreData from the same file.
     */
    public static void save(CoreData aData, File aFile) throws Exception {
        ObjectOutput out = new ObjectOutputStream(new FileOutputStream(aFile));
        out.writeObject(aData);
        out.close();
    }
    
    public static CoreData load(File aFile) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(aFile));
        // Throws ClassCastException if the file holds a serialized object of another type.
        CoreData result = (CoreData) in.readObject();
        in.close();
        return result;
    }
    
}

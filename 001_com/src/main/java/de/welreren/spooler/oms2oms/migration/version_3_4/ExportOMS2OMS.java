/*
 * Command-line tool that loads the OMS-to-OMS store persisted by Prevayler under data/oms2oms and
 * writes the whole in-memory RAMOMS2OMSDAO to a file as XStream XML. main chooses and clears the
 * target file, doExport configures the Prevayler factory, getRAMOMS2OMSDAO recovers the store, and
 * doExport then writes the XML.
 */
package de.welreren.spooler.oms2oms.migration.version_3_4;

import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.dao.oms2oms.ram.RAMOMS2OMSDAO;

import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class ExportOMS2OMS {
  
  protected static final Logger log = Logger.getLogger("spooler.migration.export.oms2oms.3_4");
  
  
  public static void main(String[] args) throws Exception {
    // Without an argument the export goes to oms2oms_3_4.dat. Both this file and the source
    // data/oms2oms are resolved against the working directory, and an existing target file is
    // deleted first.
    String fileName = args.length < 1 ? "oms2oms_3_4.dat" : args[0];
    File destinationFile = new File(fileName);
    if(destinationFile.isDirectory()) throw new IllegalArgumentException("oms2oms export destination file can't be directory");
    if(destinationFile.exists()) destinationFile.delete();
    
    new ExportOMS2OMS().doExport(new File("data","oms2oms"), destinationFile);
  }
  
  

  public void doExport(File aOMS2OMSPrevaylerBase, File aDestinationFile) throws Exception{
    /*
     * get the ram-oms2oms-dao-instance
     */
    PrevaylerFactory factory = new PrevaylerFactory();
    factory.configureTransactionDeepCopy( false );
    factory.configureJournalFileSizeThreshold(100*1024);
    
    log.info("loading oms2oms data....");
    RAMOMS2OMSDAO dao = getRAMOMS2OMSDAO(factory, aOMS2OMSPrevaylerBase);
    log.info("oms2oms data loaded");
    

    
    /*
     * write the oms2oms data to the xml-file..
     */
    FileWriter writer = null;
    try {
      writer = new FileWriter(aDestinationFile, false);
      XStream serializer = new XStream();
      serializer.toXML(dao, writer);
    } finally{
      if(writer != null) writer.close();
    }
      // The message counts are read from the loaded store after the XML has been written, as a
      // check on what was exported.
      log.info("oms2oms data exported to the file: "+aDestinationFile.getAbsolutePath()+"  -> active-out-messages: "+dao.getActiveOutgoingMessages().size()+"  active-in-messages: "+dao.getActiveIncomingMessages().size());
  }
  
  public RAMOMS2OMSDAO getRAMOMS2OMSDAO(PrevaylerFactory aFactory, File aPrevaylerBase) throws Exception {
    /*
     * load the prevalent oms2oms dao from the prevayler base
     */
    Prevayler prevayler = null;
    try {
      // An empty RAMOMS2OMSDAO is the starting state, and creating the Prevayler restores the
      // persisted state from the directory into it.
      aFactory.configurePrevalentSystem(new RAMOMS2OMSDAO());
      aFactory.configurePrevalenceDirectory( aPrevaylerBase.getAbsolutePath() );
      prevayler = aFactory.create();
      // The store is returned while Prevayler is closed in the finally block, and the caller goes
      // on reading the returned in-memory object.
      return (RAMOMS2OMSDAO)prevayler.prevalentSystem();
    } finally{
      if(prevayler != null) prevayler.close();
    }
  }
}

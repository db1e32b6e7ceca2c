/*
 * Command-line tool that copies an exported OMS-to-OMS XML file line by line, renaming one class
 * reference on the way. main checks that the source is an existing regular file, deletes an
 * existing regular target file and rejects a target that is a directory, then doVersionMigrate
 * rewrites the data.
 */
package de.welreren.spooler.oms2oms.migration.version_3_4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MigrateVersionExportOMS2OMS {
  
  public static void main(String[] args) throws Exception{
    // The defaults are oms2oms.dat as source and oms2oms_to_3_6.dat as target, both resolved
    // against the working directory.
    String fileNameFrom = args.length < 1 ? "oms2oms.dat" : args[0];
    String fileNameTo = args.length < 2 ? "oms2oms_to_3_6.dat" : args[1];
    File sourceFile = new File(fileNameFrom);
    File destinationFile = new File(fileNameTo);
    if(!sourceFile.exists()) throw new IllegalArgumentException("source file does not exists: "+sourceFile.getAbsolutePath());
    if(!sourceFile.isFile()) throw new IllegalArgumentException("source file can not be a directory: "+sourceFile.getAbsolutePath());
    
    if(destinationFile.exists()){
      if(destinationFile.isFile()){
        destinationFile.delete();
      }else{
        throw new IllegalArgumentException("target file can not be a directory: "+destinationFile.getAbsolutePath());
      }
    }
    new MigrateVersionExportOMS2OMS().doVersionMigrate(sourceFile, destinationFile);
  }
  
  
  public void doVersionMigrate(File aSourceFile, File aDestinationFile) throws Exception{
    BufferedReader br = null;
    BufferedWriter bw = null;
    try{
      br = new BufferedReader(new FileReader(aSourceFile));
      bw = new BufferedWriter(new FileWriter(aDestinationFile, false));
      
      String line = null;
      
      while( (line = br.readLine()) != null ){
        // Every occurrence in a line is replaced, e.g. RAMOMS2OMSDAO-Foo becomes
        // RAMOMS2OMSDAO$Foo; all other text is copied unchanged.
        line = line.replace("RAMOMS2OMSDAO-", "RAMOMS2OMSDAO$");
        bw.write(line);
        // newLine writes the platform line separator after every line, including the last, so line
        // endings may differ from the source file.
        bw.newLine();
      }
      bw.close();
    } finally{
      // The writer is closed first so its buffer is flushed. Close errors are ignored here; on the
      // normal path the writer was already closed above, so a failed flush is reported there.
      try{ if(bw != null) bw.close(); }catch(Throwable t){}
      try{ if(br != null) br.close(); }catch(Throwable t){}
    }
  }
  
  
}

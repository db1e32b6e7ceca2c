/*
 * Rewrites an XML core export line by line, replacing every "Core-" with "Core$", to produce the
 * input for 3.6. main takes the source (default core.dat) and destination (default
 * core_to_3_6.dat) names, requires the source to be an existing regular file, and rejects a
 * destination that is a directory. An existing destination file is deleted before the
 * transformation starts.
 */
package de.welreren.util.core.migration.version_3_4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MigrateVersionExportCore {
    
    public static void main(String[] args) throws Exception  {
        final String fileNameFrom = args.length < 1  ? "core.dat" : args[0];
        final String fileNameTo = args.length < 2 ? "core_to_3_6.dat" : args[1];
        File sourceFile = new File(fileNameFrom);
        File destinationFile = new File(fileNameTo);
        if (!sourceFile.exists()) {
            throw new IllegalArgumentException("source file does not exists: " + sourceFile.getAbsolutePath());
        } 
        if (!sourceFile.isFile()) {
            throw new IllegalArgumentException("source file can not be a directory: " + sourceFile.getAbsolutePath());
        }
        // A destination that does not exist yet is accepted; FileWriter creates it later.
        if (destinationFile.exists() && !destinationFile.isFile()) {
            throw new IllegalArgumentException("target file can not be a directory: " + destinationFile.getAbsolutePath());
        }
        if (destinationFile.exists()) {
            destinationFile.delete();
        }        
        new MigrateVersionExportCore().doVersionMigrate(sourceFile, destinationFile);
    }
    
    public void doVersionMigrate(File aSourceFile, File aDestinationFile) throws Exception {
        BufferedReader br = null;
        BufferedWriter bw = null;        
        try {
            System.out.println("transformation started: oms-3.4[" + aSourceFile.getAbsolutePath() + "] -> oms-3.6[" + aDestinationFile.getAbsolutePath() + "]");
            br = new BufferedReader(new FileReader(aSourceFile));
            
            bw = new BufferedWriter(new FileWriter(aDestinationFile, false));
            String str = null;
            while ((str = br.readLine()) != null) {
                // String.replace with a CharSequence is literal rather than a regex, so "$" needs
                // no escaping. It changes every occurrence anywhere in the line, including inside
                // text values; "<Core-Item>" becomes "<Core$Item>".
                str = str.replace("Core-", "Core$");
                bw.write(str);
                // Line endings are rewritten in the platform's separator, and the last line always
                // ends with one, even if the source did not.
                bw.newLine();
            }
            bw.flush();
        } finally {
            // Close errors are swallowed so the reader is still closed; write and flush errors
            // still propagate.
            try {
                if (bw != null) {
                    bw.close();
                }			
            } catch (Throwable ex) {
            }
            try {
                if (br != null) {
                    br.close();
                }			
            } catch (Throwable ex) {
            }            
        }
        
        System.out.println("transformation complete: oms-3.4[" + aSourceFile.getAbsolutePath() + "] -> oms-3.6[" + aDestinationFile.getAbsolutePath() + "]");
    }
}

/*
 * Command-line entry point that prepares the working environment and then hands over to
 * Spooler.main with the unchanged arguments. main reads three flags and checks the JVM version
 * unless told not to. It then, in this order, optionally wipes server data, optionally zips and
 * removes old log files, and redirects the JVM temp directory from configuration. All paths are
 * relative to the working directory, with logs under ../log.
 */
import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class spoolerstart
{
   public static void main(String[] args)
      throws Exception
   {
      boolean zipLogs                 = false;
      boolean resetServerEnv          = false;
      boolean doNotCheckJavaVersion   = false;
     
      // Flags match ignoring case, and unknown arguments are ignored here; all arguments, flags
      // included, still reach Spooler.main.
      for(int i=0; i<args.length; i++)
      {
         String Arg = args[i];
         if (Arg.equalsIgnoreCase("-resetServer"))
        	resetServerEnv = true;
         else if (Arg.equalsIgnoreCase("-zipLogs") || Arg.equalsIgnoreCase("-zipLogFiles"))
        	 zipLogs = true;
         else if (Arg.equalsIgnoreCase("-doNotCheckJavaVersion"))
      	   doNotCheckJavaVersion = true;
      }
      
      if (!doNotCheckJavaVersion)
      {
	      String jvmversion = System.getProperties().getProperty("java.version", "unknown");
	      // This is only a prefix check: 1.8.0_292 passes, while 11.0.2 or an absent property,
	      // reported as unknown, exits with -1.
	      if (   !jvmversion.startsWith("1.6")
	          && !jvmversion.startsWith("1.7")
	          && !jvmversion.startsWith("1.8") )
	      {
	         System.err.println("spooler server startable only with java 1.6, 1.7 or 1.8");
	         System.exit(-1);
	      }
      }
      
	   // Reset runs before zipping and empties ../log, so with both flags there are no log files
	   // left to archive.
	   if (resetServerEnv)
		   spoolerstart.resetServerEnvironment();
	   
      if (zipLogs)
      	spoolerstart.zipAndCleanLogDir(new File(".." + File.separator + "log"));

      adjustTempDir();
      
      Spooler.main(args);
   }
   
   
   private static void adjustTempDir()
   throws Exception
   {
      // The value system keeps the JVM default temp directory; any other value is a path that must
      // exist as a directory or be creatable as one, or the process exits with -1.
      String TempDir = Config.getProperty("spooler.temp-dir", "system");

      if (!TempDir.equalsIgnoreCase("system"))
      {
      	File t = new File(TempDir);
      	if (!t.exists())
      	{
      		if (!t.mkdirs())
      		{
               System.err.println("temp-dir does not exists and can't be created: " + t.getAbsolutePath());
      	   	System.exit(-1);
      		}
      	}
      	if (!t.isDirectory())
      	{
            System.err.println("temp-dir is not a directory: " + t.getAbsolutePath());
      	   System.exit(-1);
      	}
      	
      	System.setProperty("java.io.tmpdir", t.getAbsolutePath());
      	
      	File f = null;
      	try
      	{
		      // Probe file that confirms createTempFile now writes into t after the property
		      // change, or startup aborts; the probe is deleted in finally, or scheduled for
		      // deletion at exit if that fails.
		      f = File.createTempFile("oms", "tmp");
		      if (!f.getParentFile().equals(t))
		      {
		         System.err.println("temp-file created in directory: " + f.getParentFile().getAbsolutePath());
		         System.err.println("temp-file expected in directory: " + t.getAbsolutePath());
	      	   System.exit(-1);
		      }
      	}
      	finally 
      	{
      		if (   (f != null)
      		    && (!f.delete()) )
      		{
      			f.deleteOnExit();
      		}
      	}
      }
   }

   private static void zipAndCleanLogDir(File aDir)
   throws Exception
   {
      SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
      // Takes every entry whose name does not end in .zip, ignoring case, so earlier archives stay
      // untouched; listFiles returns null when the directory is missing.
      File[] files = aDir.listFiles(new FilenameFilter(){
	  														      public boolean accept(File aDir, String aName)
      	  														  {
      		  												         return !(aName.toLowerCase().endsWith(".zip"));         	 	
      	  														  }
      	  														});
  		    	   				
   	if (files != null && files.length > 0)
      {
         File zipLogFile = new File(aDir, "spooler-logs-" + dtf.format(new Date()) + ".zip");
         boolean unique = false;
         // Tries up to 10000 candidate names, sleeping one second before each check so the
         // seconds-based timestamp can change. Zipping therefore always delays startup by at least
         // a second, and running out of attempts throws.
         for(int i=0; i<10*1000 && !unique; i++)
         {
         	Thread.currentThread().sleep(1000);
            String zipLogFileName = zipLogFile.getName();
         	zipLogFileName = "spooler-logs" + dtf.format(new Date()) + ".zip";
         	if (zipLogFile.exists())
         		zipLogFile = new File(aDir, zipLogFileName);
         	else
         		unique = true;
         }
         if (unique == false)
         	throw new RuntimeException("can not create unique file-name for new logs.zip: " + zipLogFile.getAbsolutePath());
            
         byte[] buf = new byte[2156];
         int len=0;
         //Zip-Stream erzeugen
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipLogFile));
         
         //Alle Files in das ZIP reinkopieren
         for(int i=0; i<files.length; i++)
         {
         	File log = files[i];
        	
            // Subdirectories are neither archived nor descended into; each file becomes a flat
            // entry named after the file.
            if (log.isDirectory())
            	continue;
         	
            //InputStream fuer eine Datei erzeugen
            FileInputStream fis = new FileInputStream(log);
            
            //ZipEntry erzeugen
            ZipEntry e1 = new ZipEntry(log.getName());
            out.putNextEntry(e1);
            
            // Datei in kleinen Daeppchen ins ZIP schieben
            while ((len = fis.read(buf)) != -1)
                out.write(buf, 0, len);
            
            //Referenz auf die Datei schliessen
            out.closeEntry();
            fis.close();
         }
         //Das ZIP schliessen
         out.close();
              
         // Nun alle Files loeschen
         // aber nur wenn das ZIP OK war
         for(int i=0; i<files.length; i++)
         {
         	// Deletion happens only after the archive was written and closed, because any earlier
         	// I/O exception leaves the method; failed deletes are ignored.
         	File log = files[i];
            if (log.isDirectory())
            	continue;         	
            
            log.delete();
         }
      }
   }
   
   
   private static void resetServerEnvironment()
   {
      // Removes data through Files.delete, then empties ../log and ../../MYDATA/SpoolIn while
      // keeping those directories themselves.
      Files.delete("data");
      spoolerstart.deleteAllChilds(new File(".." + File.separator + "log"));
      spoolerstart.deleteAllChilds(new File(".." + File.separator + ".." + File.separator + "MYDATA" + File.separator + "SpoolIn"));
   }   

   private static void deleteAllChilds(File aDir)
   {
      // A null, missing or non-directory argument is a no-op; listFiles can still return null on
      // an I/O error, and that case is skipped as well.
      if (   (aDir == null)
          || (!aDir.exists())
          || (!aDir.isDirectory()) )
      	return;
   	
      File[] files = aDir.listFiles();
      if (files != null)
      {
      	for(int i=0; i<files.length; i++)
      		Files.delete(files[i].getAbsolutePath());
      }
   }   
   
}

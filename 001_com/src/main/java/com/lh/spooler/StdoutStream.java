/*
 * PrintStream that sends what is written to it into a log file rather than its own byte buffer.
 * Each construction appends a restart banner with the time, writes with a line feed past their
 * first byte get a timestamp banner first, and println puts the date in front. Past logfilesize
 * the file is renamed with a "1" suffix, replacing an older backup, and writing goes on in a new
 * empty file.
 */
package com.lh.spooler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

public class StdoutStream extends PrintStream
{
  /**
   * 1024 * 1000 = 1,024,000 bytes; the size is checked after each write, so the file can pass it
   * by one write before rotating.
   */
  long logfilesize = 1024 * 1000;
  File logfile;
  RandomAccessFile raf;
  PrintStream orgErrorOut;
  
  public StdoutStream (File Logfile,PrintStream OrgErrorOut) throws Exception
  {
    super(new ByteArrayOutputStream());
    logfile = Logfile;
    raf = new RandomAccessFile(logfile,"rw");
    raf.seek(raf.length()); 
    orgErrorOut=OrgErrorOut;
    try // write line Neustart
    {
      String str="\n\n\n\n\n\r\n"+"_______NEUSTART_________________________________"
      +"\r\n"
      +"Zeit :"+(new java.util.Date(System.currentTimeMillis()))
      +"\r\n"
      +"-------NEUSTART----------------------------------"
      +"\r\n";
      raf.write(str.getBytes(),0,str.length());
    }
    catch(Exception e)
    {
      e.printStackTrace(orgErrorOut);
    }
    
  }  
  public void println(String x)
  {
    String newString=(new Date())+" | "+x;
    super.println(newString);
  }
  public void write(byte[] b,int off,int len)
  {
    try
    {
      String oldstr=new String(b,off,len);
      // Single bytes and writes of three or fewer bytes never get a banner, nor does text whose
      // only line feed is at index 0.
      if (len > 3 && oldstr.lastIndexOf('\n') > 0)
      {
          String str="\r\n"+"_________________________________________"
          +"\r\n"
          +"Zeit :"+(new java.util.Date(System.currentTimeMillis()))
          +"\r\n"
          +"-----------------------------------"
          +"\r\n";
          raf.write(str.getBytes(),0,str.length());
      }  
      raf.write(b,off,len);
      long len2=raf.length();
      if (len2 > logfilesize) setlogfilesize(logfile);
    }
    catch(Exception e)
    {
      orgErrorOut.println(e.getMessage());
      orgErrorOut.write(b,off,len);
    }
  }  
 public void write(int b)
  {
    try
    {
      // Routes through write(byte[]) and then write(byte[], int, int) with a length of one.
      this.write(new byte[] { (byte) b });
    }
    catch(Exception e)
    {
      orgErrorOut.println(e.getMessage());
      orgErrorOut.write(b);
    }
  } 
  public void write(byte[] b) throws java.io.IOException
  {
    try{
      write(b,0,b.length);
    }
    catch(Exception e)
    {
      orgErrorOut.println(e.getMessage());
      orgErrorOut.write(b);
    }
  }  
  public synchronized void setlogfilesize(File f)
  {
    try
    {
      raf.close(); //close logfile
      File backupfile=new File(logfile+"1");
      if (backupfile.exists()) backupfile.delete();
      String logfileName=logfile.toString();
      logfile.renameTo(backupfile);
      logfile = new File(logfileName);

      raf = new RandomAccessFile(logfile,"rw");
    }
    catch(Exception e)
    {
      e.printStackTrace(orgErrorOut);
    }
  }

  

}

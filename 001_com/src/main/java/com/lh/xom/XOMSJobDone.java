/*
 * Keeps the final record of a finished XOMSJob. The constructor copies identity and the four
 * codes, and reduces the state log either to the callback history from mcount on or to the last
 * entry's text. jmark then retires the job's files: it stamps the log file, renames it from afn to
 * dfn, and deletes any leftover .prt data file. setJobSlotFree marks the record free by setting
 * lfn to -1, which isJobSlotFree tests.
 */
package com.lh.xom;

import com.lh.xom.util.XOMSUtil;

import java.io.File;
import java.io.RandomAccessFile;

public class XOMSJobDone
{
  private int lfn = -1;
  private String sap_spoolid;
  private String rmgName;
  private String loms_drucker;
  private short rmg_num = -1;
  // final stateinformation
  private String jobstate;
  private String cbtarget;
  private boolean cb = false;
  private File logFile;
  private int mcount;

  private final byte jobstate_cod;
  private final byte area_cod;
  private final byte result_cod;
  private final byte class_cod;

  public XOMSJobDone(XOMSJob aJob)
  {
    // get job_done data from calling job
    lfn = aJob.getLfn();
    mcount = aJob.getMcount();
    sap_spoolid = aJob.getSapSpoolID();
    loms_drucker = aJob.getLomsPrinter();
    rmgName = aJob.getRmgname();
    rmg_num = aJob.getRmgNum();
    
    jobstate_cod=aJob.getJobstateCode();
    area_cod=aJob.getAreaCode();
    result_cod=aJob.getResultCode();
    class_cod=aJob.getClassCode();

    cb = aJob.isCallback();
    logFile = aJob.getLogname();
    if(cb)
    {                         // strip history only final state goes back
      // Callback jobs send the history from offset mcount onwards to their callbackTarget.
      jobstate = aJob.getJobstate().substring(aJob.getMcount());
      cbtarget = aJob.getCallbackTarget(); // send to marked callback
    }
    else
    {
      // Other jobs keep only the last entry: getlaststate drops its timestamp, and the text up to
      // one more tab is cut below, with the RMG name as target. With no further tab, indexOf gives
      // -1 and the text stays whole.
      jobstate = aJob.getlaststate(false);
      cbtarget = aJob.getRmgname();
      jobstate=jobstate.substring(1+jobstate.indexOf('\t'));
    }
  }

  public String toString()
  {
    return "LFN: "+lfn+", "+rmgName+", "+cbtarget+"\r\n"+jobstate.replace('r','#');
  }
  /**
   * Replaces the character three places before the last '_' with 'd'. For "x/afn_0000000042.job",
   * z points at the 'a' of "afn" and gives "dfn_...", the name JobScheduler, XOMSObserver and
   * DeadJobFileDeletion look for. Throws if there is no such position.
   */
  private String getDoneName(String aOriginal)
  {
    int z = aOriginal.lastIndexOf('_')-3;
    if(z<0) throw new IllegalArgumentException("illegal name");
    StringBuffer buf = new StringBuffer(aOriginal);
    buf.setCharAt(z,'d');
    return buf.toString();
  }
  /**
   * Opens with "rw", creating the file if needed, and writes the marker at offset 0.
   * RandomAccessFile does not truncate, so any content past the marker's length stays in place.
   */
  private void markFileDone(File aFile) throws Exception
  {
    RandomAccessFile raf = null;
    try { 
      raf = new RandomAccessFile(aFile,"rw");
      // written at the start of the file
      raf.writeBytes("[death]\r\n["+String.valueOf(System.currentTimeMillis())+"]\r\n");
    }
    finally
    {
      if(raf!=null) try {raf.close();} catch(Throwable t){}
    }
  }

  /**
   * The job data file is sapFilepath, then "sap", then lfn plus ".prt" left-filled with '0' to 14
   * characters, so lfn 42 gives sap0000000042.prt.
   */
  private String getJobFileName()
  {
    return XOMSServer.sapFilepath+File.separator+"sap"
      + XOMSUtil.formatLeftFilled(lfn+".prt",14,'0');
  }

  public void jmark()
  {
    // Once a rename has succeeded, the old path no longer names a regular file, so a second call
    // does nothing.
    if(!logFile.isFile()) return;
    try {
      markFileDone(logFile);
    } catch(Exception e)
    {
      XOMSX.doLog("#Jmark: *Warning* FileAccess to "+logFile.getAbsolutePath()+" *Failed*\r\n "+e.toString());
    }
    // A failed marker write is only logged, and the rename and cleanup still run. An
    // IllegalArgumentException from getDoneName skips both the rename and the job file deletion.
    try {
      String doneName = getDoneName(logFile.getAbsolutePath());
      if(!logFile.renameTo(new File(doneName)))
      {
        XOMSX.doLog("#Jmark *Warning* RenameJobLogFile: "+doneName+" *Failed*");
      }
      File jobFile = new File(getJobFileName());
      if(jobFile.exists())
      {
        XOMSX.doLog("#Jmark *Warning* JobFile: "+jobFile.getAbsolutePath()+ "  deleted at end of JobLifeTime.");
        jobFile.delete();
      }
    }
    catch(IllegalArgumentException iae)
    {
      XOMSX.doLog("#Jmark *Warning* JobFileName: "+logFile.getAbsolutePath()+" is invalid.");
    }
  }

  public void setJobSlotFree()
  {
    lfn = -1;
  }
  public boolean isJobSlotFree()
  {
    return (lfn < 0);
  }

  public int getLFN()
  {
    return lfn;
  }

  public String getSAPSpoolID()
  {
    return sap_spoolid;
  }

  public String getRMGName()
  {
    return rmgName;
  }

  public String getLOMSDrucker()
  {
    return loms_drucker;
  }
  public void setRMGNum(short aRMGNum)
  {
    rmg_num=aRMGNum;
  }

  public short getRMGNum()
  {
    return rmg_num;
  }

  public String getCBTarget()
  {
    return cbtarget;
  }

  public boolean isCB()
  {
    return cb;
  }
  public File getLogFile()
  {
     return logFile;
  }

  public int getMcount()
  {
    return mcount;
  }

  public void setMcount(int aMcount)
  {
    mcount = aMcount;
  }

  public String getJobstate()
  {
    return jobstate;
  }

  public void setJobstate(String aJobstate)
  {
    jobstate = aJobstate;
  }
  public byte getJobstate_cod()
  {
    return jobstate_cod;
  }
  public byte  getArea_cod()
  {
    return area_cod;
  }
  public byte getResult_cod()
  {
    return result_cod;
  }
  public byte getClass_cod()
  {
    return class_cod;
  }
}

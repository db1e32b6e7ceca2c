/*
 * Holds the state of one print job identified by its lfn: the fields parsed from a command array,
 * numeric state codes, status flags, and a growing log in jobstate whose entries each end with
 * '\r'. Readers and writers coordinate through getpermission and resetpermission, where each grant
 * returns a fresh pc key and only the latest key releases the lock. The copy constructor yields an
 * unlocked duplicate, and the static toString renders a multi-line diagnostic dump of one job.
 */
package com.lh.xom;

import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

import java.io.File;

public class XOMSJob {
  private int mcount=0;
  private int lfn=-1;
  /**
   * The constructor lowers age by one per 60,000,000 bytes, and incrementAge and decrementAge
   * change it later. pc counts permission grants and is the key resetpermission checks.
   */
  private short age=0;
  private short pc=0;
  private short extraParamLength;
  private long fsize;
  private String sapSpoolID;
  private String rmgname;
  private short rmgNum=-1;
  private String lomsPrinter;
  private String lomsPrinterName;
  private String filename="";
  private String callbackTarget;
  private String filehost;
  private StringQueue jobstate;
  private String time;
  private String[] extraParam;

  /**
   * The defaults 2, 1, 2 and 4 match the four lines written at the head of a callback job's first
   * jobstate entry, in the order jobstateCode, areaCode, resultCode, classCode.
   */
  private byte jobstateCode=2;
  private byte areaCode=1;
  private byte resultCode=2;
  private byte classCode=4;
  /**
   * enter selects how getlaststate reads jobstate: 0 returns the whole log, and any other value
   * returns only the last entry.
   */
  private byte enter=0;
  private byte observer=0;

  private boolean filesubmit=false;
  private boolean joberror=false;
  private boolean printed=false;
  private boolean finalreport=false;
  private boolean cb=false;
  private boolean changedStatus=false;
  private boolean delete=false;
  /**
   * locked starts true, so a job built from a command array refuses writers until resetpermission
   * is called with the current pc. The no-arg constructor and the copy constructor clear it.
   */
  private boolean locked=true;     //common lock status
  private boolean invalid;
  private boolean write;
  private boolean jobsubmit=false;

  private File logname;

  /**
   * Empty job, unlocked and with finalreport set; lfn stays -1 and jobstate null, so toString
   * gives "empty" and getlaststate gives "".
   */
  public XOMSJob() 
  {
    super();
    finalreport=true;
    locked=false;
  }

  /**
   * cmdarray needs at least eight entries, and entries 8 to line-1 become extraParam. cmdarray[0]
   * must contain ';' and callbackTarget must be non-empty, or the constructor throws.
   */
  public XOMSJob(String[] cmdarray,int aLFN,int line,long dlen) 
  {
    super();
    lfn=aLFN;
    // filehost is the file marker, then the lfn, then the tail of cmdarray[0] from its first ';'
    // on.
    filehost=XOMSServer.getFileMarker()+lfn+cmdarray[0].substring(cmdarray[0].indexOf(';'));
    time=XOMSX.date(true);
    sapSpoolID=cmdarray[2];        //SAP-Spool-ID
    rmgname=cmdarray[3];           //REMOTE-SHARENAME Call Selection
    lomsPrinter=cmdarray[4];       //LOMS-DRUCKER
    filename=cmdarray[5];          //FILENAME
    callbackTarget=cmdarray[6];    //CALLBACKTARGET
    lomsPrinterName=cmdarray[7];   //FRIENDLY LOMS_PRINTERNAME
    fsize=dlen;
    // The log file is afn_ plus the lfn left-filled with '0' to ten digits, so lfn 42 gives
    // afn_0000000042.job under sapLogpath.
    logname=new File(XOMSServer.sapLogpath+File.separator+"afn_"+
            XOMSUtil.formatLeftFilled(Integer.toString(lfn),10,'0')+".job");
    jobstate=new StringQueue(256);
    // A callbackTarget starting with '-' means no callback. Callback jobs get a first entry
    // carrying four code lines and a timestamp before the text; other jobs get only the text.
    if(callbackTarget.charAt(0)!='-') cb=true;
    if(cb)
      jobstate.append(
        "2\n1\n2\n4\n"+
        time+"\tTransfering Job "+
        XOMSServer.getFileMarker()+lfn+"\r");
    else
      jobstate.append(
        "Transfering Job "+
        XOMSServer.getFileMarker()+lfn+"\r");
    if(line > 8)
    {
      extraParam=new String[line-8];
      extraParamLength=(short)extraParam.length;
      for(int i=8;i<line;i++)
      {
        extraParam[i-8] = XOMSUtil.filterInvalidXMLChars(cmdarray[i]);
      }
    }
    // larger files start with a lower age
    while(dlen > 60000000)
    {
      // Only the local dlen shrinks, so fsize keeps the real size. For example, 130,000,000 bytes
      // pass twice (70,000,000, then 10,000,000) and give age -2, while exactly 60,000,000 keeps
      // age 0.
      dlen-=60000000;
      age--;
    }
  }

  /**
   * Copies identity, codes, most flags and the jobstate bytes into new objects, and always starts
   * unlocked. filehost, callbackTarget, logname, age, pc, observer, finalreport, changedStatus and
   * invalid are not copied and keep their defaults. aJob must have a non-null jobstate.
   */
  public XOMSJob(XOMSJob aJob) 
  {
    super();
    mcount = aJob.mcount;
    lfn = aJob.lfn;
    fsize = aJob.fsize;
    sapSpoolID = aJob.sapSpoolID;
    rmgname = aJob.rmgname;
    rmgNum = aJob.rmgNum;
    lomsPrinter = aJob.lomsPrinter;
    lomsPrinterName = aJob.lomsPrinterName;
    filename = aJob.filename;
    time = aJob.time;
    jobstateCode = aJob.jobstateCode;
    areaCode = aJob.areaCode;
    resultCode = aJob.resultCode;
    classCode = aJob.classCode;
    enter = aJob.enter;
    filesubmit = aJob.filesubmit;
    joberror = aJob.joberror;
    printed = aJob.printed;
    cb = aJob.cb;
    delete = aJob.delete;
    locked = false;
    jobsubmit = aJob.jobsubmit;
    jobstate=new StringQueue(aJob.jobstate.length());
    if(aJob.extraParamLength > 0)
    {
      extraParamLength = aJob.extraParamLength;
      extraParam = new String[aJob.extraParamLength];
      for(short k=0;k<aJob.extraParamLength;k++) 
      {
        // Each extra parameter gets its own String, so the two jobs share no array.
        extraParam[k] = new String(aJob.extraParam[k]);
      }
    }
    jobstate.append(aJob.jobstate.getBytes(),0,aJob.jobstate.length());
  }

  // ###################################
  // ###### LFN-Data Synchronization ###
  // ###################################
  public synchronized short getpermission(boolean read)
  {
    // read request is handled simultaneously
    if(read && !write) // pc increment counter !!!
    {
      // A read is granted at once whenever no writer holds the job, even if other readers hold it;
      // a job that is already locked is only logged.
      if(locked) XOMSX.doLog("job locked["+lfn+"]");
      locked=true;
      return(++pc);
    }
    // write is exclusive
    if(!locked)
    {
      // An unlocked job goes straight to the caller. A write request sets write, which makes later
      // reads wait below.
      write=!read;
      locked=true;
      return(++pc);
    }
    // Otherwise the caller waits in XOMSUtil.sleep, whose controller reports done once locked
    // turns false. resetpermission is not synchronized, so it can clear locked while this thread
    // holds the monitor. If sleep returns false, the miss is logged and permission is granted
    // anyway.
    if(!XOMSUtil.sleep(100,25,new InterruptController()
    {
      public boolean isInterrupted()
      {
        return(!locked); 
      } 
    })) XOMSX.doLog("could not get permission for job["+lfn+"]");
    locked=true;    // permission granted
    write=!read;    // write only if !read
    // The returned pc is the caller's release key; being a short, it wraps to -32768 after 32767.
    return(++pc);   // pc increment counter !!!
  }
  public void resetpermission(short key)
  {
    // Only the latest key releases the lock. If reader A gets 5 and reader B then gets 6,
    // resetpermission(5) does nothing and resetpermission(6) clears both write and locked.
    if(key == pc)
    {
      write=false;
      locked=false;
    }
  }
  
  public String getlaststate(boolean tstamp)
  {
    if(jobstate == null) return "";
    if(jobstate.length() == 0) return "";
    // With enter 0 the whole log comes back, minus its trailing '\r'.
    if(enter == 0) return jobstate.substring(0,jobstate.length()-1);
    int i=jobstate.length()-2;
    while(i > 0 && jobstate.charAt(i--) != '\r');
    String state = jobstate.substring(i+2,jobstate.length()-1);
    // Without tstamp, the text after the first tab is returned. An entry without a tab comes back
    // whole, since indexOf gives -1 and the start becomes 0.
    return tstamp ? state : state.substring(state.indexOf('\t')+1);
  }

  public String getStates() 
  {
    // Line breaks inside entries become spaces and each '\r' becomes a newline, giving one line
    // per entry.
    return (jobstate == null) ? "empty" : jobstate.toString().replace('\n',' ').replace('\r','\n');
  }

  public String toString(boolean fullState) 
  {
    if(jobstate == null) return "empty";
    if(!fullState) return 
      "LFN: <"+sapSpoolID+","+lfn+"> "+
      "<"+rmgname+", "+callbackTarget+", "+lomsPrinter+">";
    return 
      "LFN: <"+sapSpoolID+","+lfn+"> "+
      "<"+rmgname+", "+callbackTarget+","+lomsPrinter+">\r\n"+
      getStates();
  }

  /**
   * Builds the dump for slot k, with k left-filled with '0' to four places, so 7 gives [0007].
   * System and host come from XOMSConfig only for a callback job whose RMG group maps to a
   * connection index of 0 or more; otherwise the CBTyp part shows the flag and the index. Any
   * exception is written into the text instead of being thrown.
   */
  public static String toString(XOMSJob oj, int k)
  {
    StringQueue sb = new StringQueue(512);
    short iconn=-1;
    try {
      sb.append('[');
      sb.appendlfilled('0',4,Integer.toString(k));
      sb.append("] ["+oj.sapSpoolID+"] ["+XOMSServer.getFileMarker()+oj.lfn+"]\r\n");
      if(oj.cb)
      {
        iconn=XOMSCom.getRMGDAO().getGroupIconn(oj.rmgNum);
      }
      if(iconn >=0) 
      {
        sb.append("[System:"+XOMSConfig.sap_sysname[iconn]+", Host:"+XOMSConfig.sap_hostnamen[iconn]);
      }
      else
      {
        sb.append("[CBTyp: "+oj.cb+":"+iconn);
      }
      sb.append(", RmgGroup:"+oj.rmgname);
      sb.append(", Target:"+oj.callbackTarget+"]\r\n[Flags <");
      sb.append("Fr:"+XOMSUtil.booleanToChar(oj.finalreport));
      sb.append(",Pr:"+XOMSUtil.booleanToChar(oj.printed));
      sb.append(",Fs:"+XOMSUtil.booleanToChar(oj.filesubmit));
      sb.append(",Lo:"+XOMSUtil.booleanToChar(oj.locked));
      sb.append(",Je:"+XOMSUtil.booleanToChar(oj.joberror));
      sb.append(",De:"+XOMSUtil.booleanToChar(oj.delete));
      sb.append(",Su:"+XOMSUtil.booleanToChar(oj.jobsubmit));
      sb.append(",Iv:"+XOMSUtil.booleanToChar(oj.invalid));
      sb.append("> <CARJO:");
      // CARJO lists classCode, areaCode, resultCode, jobstateCode and observer in that order; APC
      // lists age, then pc.
      sb.append(oj.classCode+","+oj.areaCode+","+oj.resultCode+","+oj.jobstateCode+","+oj.observer+">]");
      sb.append(" <APC "+oj.age+","+oj.pc+">\r\n");
      sb.append(oj.getStates());
    } catch(Exception e) { sb.append("\r\n"+e.toString()+"\r\n"); }
    return sb.toString();
  }

  public int getMcount() {
    return mcount;
  }
  public void setMcount(int aMcount) {
    mcount=aMcount;
  }
  public int getLfn() {
    return lfn;
  }
  public void setLfn(int aLfn) {
    lfn=aLfn;
  }
  public short getAge() {
    return age;
  }
  public void setAge(short aAge) {
    age=aAge;
  }
  public short incrementAge(short aIncrement) {
    // The compound assignment narrows to short, so age wraps on overflow rather than failing.
    return age+=aIncrement;
  }
  public short decrementAge(short aIncrement) {
    return age-=aIncrement;
  }
  public short getExtraParamLength() {
    return extraParamLength;
  }
  public void setExtraParamLength(short aExtraParamLength) {
    extraParamLength=aExtraParamLength;
  }
  public long getFsize() {
    return fsize;
  }
  public void setFsize(long aFsize) {
    fsize=aFsize;
  }
  public String getSapSpoolID() {
    return sapSpoolID;
  }
  public void setSapSpoolID(String aSapSpoolID) {
    sapSpoolID=aSapSpoolID;
  }
  public String getRmgname() {
    return rmgname;
  }
  public void setRmgname(String aRmgname) {
    rmgname=aRmgname;
  }
  public short getRmgNum() {
    return rmgNum;
  }
  public void setRmgNum(short aRmgNum) {
    rmgNum=aRmgNum;
  }
  public String getLomsPrinter() {
    return lomsPrinter;
  }
  public void setLomsPrinter(String aLomsPrinter) {
    lomsPrinter=aLomsPrinter;
  }
  public String getLomsPrinterName() {
    return lomsPrinterName;
  }
  public void setLomsPrinterName(String aLomsPrinterName) {
    lomsPrinterName=aLomsPrinterName;
  }
  public String getFilename() {
    return filename;
  }
  public void setFilename(String aFilename) {
    filename=aFilename;
  }
  public String getCallbackTarget() {
    return callbackTarget;
  }
  public void setCallbackTarget(String aCallbackTarget) {
    callbackTarget=aCallbackTarget;
  }
  public String getFilehost() {
    return filehost;
  }
  public void setFilehost(String aFilehost) {
    filehost=aFilehost;
  }
  public StringQueue getJobstate() {
    return jobstate;
  }
  public void setJobstate(StringQueue aJobstate) {
    jobstate=aJobstate;
  }
  public String getTime() {
    return time;
  }
  public void setTime(String aTime) {
    time=aTime;
  }
  /**
   * Throws if neither initExtraParam nor the constructor created the array, or if the index is out
   * of range.
   */
  public String getExtraParam(int aIndex) {
    return extraParam[aIndex];
  }
  public void initExtraParam(int aLength) {
    extraParam=new String[aLength];
  }
  public void setExtraParam(int aIndex, String aParam) {
    extraParam[aIndex]=aParam;
  }
  public byte getJobstateCode() {
    return jobstateCode;
  }
  public void setJobstateCode(byte aJobstateCode) {
    jobstateCode=aJobstateCode;
  }
  public byte getAreaCode() {
    return areaCode;
  }
  public void setAreaCode(byte aAreaCode) {
    areaCode=aAreaCode;
  }
  public byte getResultCode() {
    return resultCode;
  }
  public void setResultCode(byte aResultCode) {
    resultCode=aResultCode;
  }
  public byte getClassCode() {
    return classCode;
  }
  public void setClassCode(byte aClassCode) {
    classCode=aClassCode;
  }
  public byte getEnter() {
    return enter;
  }
  public byte incrementEnter() {
    // enter and observer are bytes and wrap to -128 past 127.
    return ++enter;
  }
  public void setEnter(byte aEnter) {
    enter=aEnter;
  }
  public byte getObserver() {
    return observer;
  }
  public byte incrementObserver() {
    return ++observer;
  }
  public void setObserver(byte aObserver) {
    observer=aObserver;
  }
  public boolean isFilesubmit() {
    return filesubmit;
  }
  public void setFilesubmit(boolean aFilesubmit) {
    filesubmit=aFilesubmit;
  }
  public boolean isJoberror() {
    return joberror;
  }
  public void setJoberror(boolean aJoberror) {
    joberror=aJoberror;
  }
  public boolean isPrinted() {
    return printed;
  }
  public void setPrinted(boolean aPrinted) {
    printed=aPrinted;
  }
  public boolean isFinalreport() {
    return finalreport;
  }
  public void setFinalreport(boolean aFinalreport) {
    finalreport=aFinalreport;
  }
  public boolean isCallback() {
    return cb;
  }
  public void setCallback(boolean aCb) {
    cb=aCb;
  }
  public boolean isChangedStatus() {
    return changedStatus;
  }
  public void setChangedStatus(boolean aChangedStatus) {
    changedStatus=aChangedStatus;
  }
  public boolean isDelete() {
    return delete;
  }
  public void setDelete(boolean aDelete) {
    delete=aDelete;
  }
  public boolean isLocked() {
    return locked;
  }
  public void setLocked(boolean aLocked) {
    locked=aLocked;
  }
  public boolean isInvalid() {
    return invalid;
  }
  public void setInvalid(boolean aInvalid) {
    invalid=aInvalid;
  }
  public boolean isJobsubmit() {
    return jobsubmit;
  }
  public void setJobsubmit(boolean aJobsubmit) {
    jobsubmit=aJobsubmit;
  }
  public File getLogname() {
    return logname;
  }
  public void setLogname(File aLogname) {
    logname=aLogname;
  }
}

/*
 * Two roles share this class. The static part owns the process-wide PooledExecutor, built once
 * from XOMSThreadPoolConfig, and a synchronized counter of tasks handed to it; executeRunnable
 * raises the counter, and each task must lower it itself. It also provides logging, timestamp and
 * stack-trace helpers. As a thread, an instance tears down everything tied to one SAP connection:
 * it resets the resource groups and group slots for the channel, logs the connection off, cancels
 * matching queued, active and finished jobs in two passes, and deletes matching job log files.
 */
package com.lh.xom;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser;

import com.lh.xom.dao.RMGDAO;
import com.lh.xom.queue.StringQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class XOMSX extends Thread {
  private static final org.apache.log4j.Logger LOG = Logger.getLogger("spooler.xom.xoms-server");
  /**
   * This is read once when the class loads, so later init calls on XOMSThreadPoolConfig leave the
   * pool size unchanged.
   */
  public static final int THREAD_MAX = XOMSThreadPoolConfig.getMaximumPoolSize();
  private static final Executor pool;
  private static boolean poolEnabled;
  private static int threadAmount;
  private final String sapHostname;
  private final int iconn;
  private final String dbname;
  private final String visitorsline;

  static {
    // With the bounded buffer, at most boundedBufferSize tasks wait beyond the THREAD_MAX running
    // threads; otherwise the executor's default queue is used.
    if (XOMSThreadPoolConfig.isUseBoundedBuffer()) {
      pool = new PooledExecutor(new BoundedLinkedQueue(XOMSThreadPoolConfig.getBoundedBufferSize()), THREAD_MAX);
    }
    else {
        pool = new PooledExecutor(THREAD_MAX);
    }

    ((PooledExecutor) pool).setMinimumPoolSize(XOMSThreadPoolConfig.getMinimumPoolSize());
    ((PooledExecutor) pool).setKeepAliveTime(XOMSThreadPoolConfig.getKeepAliveTime());
    ((ThreadFactoryUser) pool).setThreadFactory(new ThreadFactory()
    {
      int cnt = 0;

      @Override
      public Thread newThread(Runnable aRunnable)
      {
        Thread t = new Thread(aRunnable);
        t.setName("xoms{pool}[" + cnt++ + "]");
        return t;
      }
    });
    ((PooledExecutor) pool).createThreads(XOMSThreadPoolConfig.getCreateThreadsAmount());
    XOMSX.doLog("Xomsx: ThreadPool initialized [" + THREAD_MAX + "]");
  }


  public XOMSX(int aIconn, String aSaphostname, String aDBName, String aLine) {
    iconn = aIconn;
    sapHostname = aSaphostname;
    dbname = aDBName;
    visitorsline = aLine;
  }

  @Override
  public void run() {
    int i, k;
    XOMSJob oj;
    String poll_start, poll_end;
    String cbtarget="", an="", en="";
    boolean target = false;
    RMGDAO rmgDAO =  XOMSCom.getRMGDAO();
    File vz;

    doLog("#Xomsx started, Visitor: <" + visitorsline + "," + sapHostname + "," + dbname + "," + iconn + ">");

    // Builds the match keys. For example, with hostname HOST_01 and dbname ABC, st is 4 and
    // poll_start is PABC; poll_end is 01HOST and loses its leading 0 to become 1HOST; cbtarget is
    // HOST_ABC_1H. The hostname needs an underscore, since substring(0, -1) throws, and poll_end
    // needs at least two characters.
    int st = sapHostname.lastIndexOf('_');
    poll_start = "P" + dbname;
    poll_end = sapHostname.substring(st + 1) + sapHostname.substring(0, st);
    if (poll_end.charAt(0) == '0') poll_end = poll_end.substring(1);

    if(!dbname.startsWith("UNKNOWN")) {
      cbtarget=sapHostname.substring(0, st) + "_" + dbname + "_" + poll_end.substring(0,2);
      target = true;
    }
    else {
      an=sapHostname.substring(0, st);
      en=poll_end.substring(0,2);
    }

    // Resource groups tied to this system name or channel lose their checked and started state.
    for (i=XOMSCom.getRMGDAO().size(); i > 0; i--) {
      RMG rm = XOMSCom.getRMGDAO().get(i-1);
      if (rm.getSysname().equals(dbname) || rm.getChannel() == iconn) {
        rm.setChecked(false);
        rm.disableStarted();
      }
    }
    // Each group slot on this channel is reset: it becomes inactive and not in use, its counter,
    // event and name are cleared, and its level is set to 9.
    for (k=0; k < rmgDAO.getRmgSize(); k++) {
      if (rmgDAO.getGroupIconn(k) == iconn) {
        rmgDAO.setGroupActiv(k,false);
        rmgDAO.setGroupInUse(k,false);
        rmgDAO.setGroupReconf(k,false);
        rmgDAO.resetGroupCounter(k);
        rmgDAO.resetGroupEvent(k);
        rmgDAO.resetGroupName(k);
        rmgDAO.setGroupLevel(k,(byte)9);
      }
    }

    for (k=0; k<XOMSServer.r3_MaxConnections; k++) {
      // Only the first watch entry that starts with dbname is freed.
      if (XOMSConfig.cwatch[k].startsWith(dbname)) {
        XOMSConfig.cwatch[k]="#";
        break;
      }
    }

    // With sap_reconnect false, a running XOMSReconnection on this channel ends at its next flag
    // check instead of reconnecting.
    XOMSConfig.sap_reconnect[iconn] = false;
    XOMSConfig.sap_error[iconn] = "";
    XOMSConfig.sapLogoff((short) iconn, "XomsX");
    if(!visitorsline.startsWith("UNKNOWN_")) {
      new XOMSConnectionStorage("XOMSX",dbname,false).storeConnections();
    }

    // The sweep runs twice with a 1.5 s pause, so jobs that reach a list during the first pass are
    // caught by the second.
    for (k=0; k < 2; k++) {
      pendingjobs_remove(iconn, poll_start, poll_end);

      for (i=0;i<XOMSCom.getJobDAO().getJPoolSize();i++) {
        // Cancelled jobs carry finalreport, so the second pass neither cancels them again nor
        // lowers the pool count twice.
        if (XOMSCom.getJobDAO().getJob(i).isFinalreport()) continue;

        // Callback jobs with a group number match by that group's channel, and the others match by
        // callback target, either exactly or by an/en. Non-callback jobs match on the resource
        // group name prefix poll_start or suffix poll_end.
        if (XOMSCom.getJobDAO().getJob(i).isCallback()) {
          short x;
          if ((x = XOMSCom.getJobDAO().getJob(i).getRmgNum()) != -1) {
            if (rmgDAO.getGroupIconn( x ) == iconn) {
              jobcancel(i);
            }
          }
          else {
            if (target) {
              if (XOMSCom.getJobDAO().getJob(i).getCallbackTarget().equals(cbtarget)) {
                jobcancel(i);
              }
            }
            else {
              if (XOMSCom.getJobDAO().getJob(i).getCallbackTarget().startsWith(an) &&
                  XOMSCom.getJobDAO().getJob(i).getCallbackTarget().endsWith(en)) {
                jobcancel(i);
              }
            }
          }
        }
        else {
          if (XOMSCom.getJobDAO().getJob(i).getRmgname().startsWith(poll_start) ||
              XOMSCom.getJobDAO().getJob(i).getRmgname().endsWith(poll_end)) {
            jobcancel(i);
          }
        }
      }
      for (XOMSJobDone next : XOMSCom.getJobDoneDAO().  getDoneJobs())
      {
        if (next.isCB())
        {
          short x;
          if ((x = next.getRMGNum()) != -1) {
            if (rmgDAO.getGroupIconn( x ) == iconn) {
              XOMSCom.getJobDoneDAO().cancelJob(next,true);
            }
          }
          else {
            // Finished callback jobs are matched by the full callback target when it is known,
            // otherwise by prefix/suffix.
            if (target ? next.getCBTarget().equals(cbtarget) :
                (next.getCBTarget().startsWith(an) &&
                next.getCBTarget().endsWith(en))) {
              XOMSCom.getJobDoneDAO().cancelJob(next,true);
            }

          }
        }
        else {
          if (next.getCBTarget().startsWith(poll_start) ||
              next.getCBTarget().endsWith(poll_end)) {
            XOMSCom.getJobDoneDAO().cancelJob(next,true);
          }
        }
      }
      try { Thread.sleep(1500); } catch (Exception ignored) {}
    } // for (k...)

    String[] newliste;
    int len;

    vz = new File(XOMSServer.sapLogpath);
    // File.list returns null when sapLogpath is not a readable directory, and reading length would
    // then throw, so the path must exist.
    newliste = vz.list();
    oj = null; len=newliste.length;

    if (len > 0)
    {
      for (i=0; i < len; i++) {
        // Every file is restored as a job, but only jobs with a non-zero lfn are checked. There is
        // no group-number rule here, and a match deletes the job's log file.
        oj = XOMSCom.getFileJobDAO().jrestore(XOMSServer.sapLogpath + File.separator + newliste[i],"xomsx");
        if (oj.getLfn() != 0) {
          if (oj.isCallback())
          {
            if (target) {
              if (oj.getCallbackTarget().equals(cbtarget)) {
                oj.getLogname().delete();
              }
            }
            else {
              if (oj.getCallbackTarget().startsWith(an) &&
                  oj.getCallbackTarget().endsWith(en)) {
                oj.getLogname().delete();
              }
            }
          } //if
          else {
            if (oj.getRmgname().startsWith(poll_start) ||
                oj.getRmgname().endsWith(poll_end)) {
              oj.getLogname().delete();
            }
          } //else
        }

      } // for (i=0; i < len; ..
    }
    doLog("#Xomsx stopped, Visitor <" + visitorsline + "," + sapHostname + "," + dbname + "," + iconn + ">");

  }

/*******************************************
* Remove the pending jobs from queue
*
* @param  iconn Connection number
* @param  poll_start ID as P+[Sysname]
* @param  poll_end ID built from the SAP hostname
**********************************************/

  private void pendingjobs_remove (int iconn, String poll_start, String poll_end) {

    // Locks the input queue for the whole scan. Unlike run, callback jobs without a group number
    // fall to the name match here. Matches stay in the list but get lfn 0 and lose their log file.
    synchronized (XOMSCom.getInputJobDAO()) {
      for(int i = 0; i < XOMSCom.getInputJobDAO().size(); i++) {
        XOMSJob oj = XOMSCom.getInputJobDAO().get(i);
        if (oj.isCallback() && oj.getRmgNum() != -1) {
          if (XOMSCom.getRMGDAO().getGroupIconn(oj.getRmgNum()) == iconn) {
            oj.getLogname().delete();
            oj.setLfn(0);
          }
        } // Callback
        else {
          if (oj.getRmgname().startsWith(poll_start)||
              oj.getRmgname().endsWith(poll_end)) {
            oj.getLogname().delete();
            oj.setLfn(0);
          }
        } // kein CB
      }
    }
  }

/*******************************************
* Job löschen
* einzelnen Job aus jobDAO abbrechen
*
* @param  i Index des Jobs
**********************************************/

  private void jobcancel (int i) {

    // Marks the job cancelled with lfn -1 and finalreport true, lowers the job pool count by one
    // and deletes the job's log file.
    XOMSCom.getJobDAO().getJob(i).setLfn(-1);
    XOMSCom.getJobDAO().getJob(i).setFinalreport(true);
    XOMSCom.getJobDAO().increaseJPoolCount(-1,"JobCancel");
    XOMSCom.getJobDAO().getJob(i).getLogname().delete();

  }

/*******************************************
* DoLog in Loggingsystem
* Meldungen ohne führendes # werden als Fehler gezählt
*
* @param  errorstr Meldung für log4j
**********************************************/

  static public void doLog (String errorstr) {
    if (errorstr.startsWith("#")) {
      LOG.info(errorstr);
    }
    else {
      XOMSServer.errCounter++;
      LOG.error(errorstr);
    }
  }

/************************************************************
* Datum und Zeit erzeugen
* Parameter:	utc true = Format yyyymmddhhmmss
* 		false = Format tt.mm.yyyy hh.mm.ss
* 										
* Rückkehrwert:	Datum und Zeit im String
*************************************************************/
  static public synchronized String date (boolean utc) {
    String  jahr, monat, tag, stunde, minute, sekunde, p;
    int h;
    GregorianCalendar ca;

    p="."; //Trennzeichen zwischen Datum in Ziffernwerten
    //utc = aktuelles Datum in GMT generieren
    ca=(utc ? new GregorianCalendar(TimeZone.getTimeZone("gmt")) : new GregorianCalendar());
    jahr="" + ca.get(Calendar.YEAR);
    while (jahr.length()<4) {
      jahr="0" + jahr;
    }

    monat="" + (1 + ca.get(Calendar.MONTH));
    if (monat.length()==1) monat="0" + monat;

    tag="" + ca.get(Calendar.DAY_OF_MONTH);
    if (tag.length()==1) tag="0" + tag;

    // HOUR runs from 0 to 11, so PM adds 12 for a 24-hour value: 3 PM gives HOUR 3 and AM_PM 1,
    // hence 15, and noon gives 0 + 12.
    h=ca.get(Calendar.HOUR);
    if (ca.get(Calendar.AM_PM)!=0) h=h+12;
    stunde=(h<10?"0" + h : "" + h);
    minute="" + ca.get(Calendar.MINUTE);
    if (minute.length()==1) minute="0" + minute;

    sekunde="" + ca.get(Calendar.SECOND);
    if (sekunde.length()==1) sekunde="0" + sekunde;

    if (utc) {
      return jahr+monat+tag+stunde+minute+sekunde;
    }
    else return tag+p+monat+p+jahr + " " + stunde+p+minute+p+sekunde;
  }

/**
 * @return String
 * @param  exe Exception
 */
  static public String handle_exception(Exception exe) {
    int i;
    String exec;
    ByteArrayOutputStream bis = new ByteArrayOutputStream(256);
    PrintStream s = new PrintStream(bis);
    exe.printStackTrace(s);
    // Tabs become line breaks so each 'at' frame starts its own line; lines of three characters or
    // fewer, such as blanks, are dropped below.
    exec =bis.toString().replace('\t', '\n');
    //führendes java. entfernen
    if (exec.startsWith("java."))
      exec = exec.substring(5);
    try {
      bis.close();
    }
    catch (Exception exio) {
    }
    s.close();
    StringQueue sq = new StringQueue(exec);
    String[] sub = sq.split('\n');
    sq.deleteAll();
    sq.append("\r\nThreadDump:\r\n");
    for (i = 0; i < sub.length; i++)
      if (sub[i].length() > 3) sq.append(sub[i].trim() + "\r\n");

    return sq.toString();
  }

  static public synchronized int getThreadAmount()
  {
    return threadAmount;
  }

  static public synchronized void increaseThreadAmount(int k)
  {
    threadAmount += k;
    // The count is clamped at zero, so an extra decrement never drives it negative.
    if (threadAmount < 0)
      threadAmount = 0;
  }

  public static boolean isPoolEnabled()
  {
    return poolEnabled;
  }

  public static void setPoolEnabled(boolean aEnabled)
  {
    poolEnabled = aEnabled;
  }

  public static boolean isFullThreadPool() {
    // poolEnabled starts false, so the pool counts as full until setPoolEnabled(true) is called.
    return !poolEnabled || (threadAmount >= THREAD_MAX);
  }


  static public void executeRunnable(Runnable run, String caller)
  {
    // The task is counted before it is submitted, so it is included while it runs. If submission
    // fails, the count is lowered again here; otherwise the task must lower it itself, as
    // XOMSR3Validate does.
    increaseThreadAmount(1);
    try {
      pool.execute(run);
    }
    catch (Exception e) {
      doLog("Xomsx ThreadExecution failed! Runnable: " + caller + XOMSX.handle_exception(e));
      increaseThreadAmount(-1);
    }
  }
}

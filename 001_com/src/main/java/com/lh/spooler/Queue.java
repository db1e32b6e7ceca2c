/*
 * Keeps one printer's ordered list of job locators and runs it as a separate thread whose loop
 * subclasses supply through run. print sets a job's variables and state, appends its locator and
 * starts the thread; peekJob resolves the head through the spooler's job handler. The remove, move
 * and state methods keep the list and the printer's open view in step through JobChangeEvents, and
 * a queue state change is copied onto waiting jobs. The list and the printing set each lock on
 * themselves, while state and thread fields lock on the queue; setQueueState takes the queue lock
 * before the list lock.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.Util;

import de.welreren.spooler.printer.PrinterDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Queue implements Runnable {
  protected static Logger log = Logger.getLogger("spooler.queue");
  static ResourceBundleWrapper res = Config.res;

  protected Printer printerData;
  /**
   * Starts as waiting for printer; the constructor may switch it to held.
   */
  private int queuestate = SpoolJob.WAITINGFORPRINTER;
  public boolean changeStatus = false;
  /**
   * Monitor that a delivery-problem wait sleeps on and wakeUpPrinter notifies.
   */
  Object waitObj = new Object();
  /**
   * Back-off multiplier for waitDeliveryProblem, doubling from 1 up to 16.
   */
  int errorCount = 1;
  boolean errorHold = false;
  private Thread queueThread = null;
  boolean run = true;
  private long shutdownDelay = 30000L;
  protected boolean shuttingDown = false;
  /**
   * The order of this list is the print order; index 0 is the next job.
   */
  private List queueItems = new LinkedList(); // items of <JobLocator>
  /**
   * Used as a set of job IDs; the stored values are always null.
   */
  private Map printingMap = new HashMap();
  /**
   * Maps a job locator to the device currently handling it, so removeSpoolJob can abort output in
   * progress.
   */
  private Map activeCommandsMap = new HashMap();

  public Queue(Printer printerData) throws Exception {
    this.printerData = printerData;

    // A paused printer, or a redirected printer without a redirection target, starts the queue
    // held. The list is still empty here, so no job states change.
    if (getPrinterDescriptor().isPaused() || ((printerData.isRedirect()) && (printerData.getRedirectionLocator() == null))) {
      setQueueState(SpoolJob.PRINTERHOLDON);
    }
  }

  //---------------------------------------------------------------------------
  public synchronized com.lh.spooler.printer2.Printer getActiveDevice(JobLocator aKey) {
    return (com.lh.spooler.printer2.Printer) activeCommandsMap.get(aKey);
  }
  public synchronized void setActiveDevice(JobLocator aKey, com.lh.spooler.printer2.Printer aPrinter) {
    activeCommandsMap.put(aKey, aPrinter);
  }

  public synchronized void removeActiveDevice(JobLocator aKey) {
    activeCommandsMap.remove(aKey);
  }
//---------------------------------------------------------------------------

  public List getQueueItems() {
    synchronized (queueItems) {
      // Returns a copy so callers can iterate without holding the list lock.
      return new LinkedList(queueItems);
    }
  }

  protected void removeQueueItem(JobLocator aJobLocator) {
    synchronized (queueItems) {
      queueItems.remove(aJobLocator);
    }
  }

  public int size() {
    synchronized (queueItems) {
      return queueItems.size();
    }
  }

  /**
   * Returns the head job without removing it, or null when the list is empty.
   */
  public SpoolJob peekJob() {
    SpoolJob job = null;

    synchronized (queueItems) {
      JobLocator jobLocator;
      // Locators whose job the handler no longer finds are dropped, and the loop retries with the
      // new head.
      while (queueItems.size() > 0) {
        jobLocator = (JobLocator) queueItems.get(0);
        job = getSpooler().getJobHandler().getJob(jobLocator);
        if (job != null) {
          break;
        } else {
          //JOB AUS DER QUEUE NEHMEN
          queueItems.remove(0);
          log.error("job defined in the queue, was not found in DB.  " + this + " jobLocator:" + jobLocator + "  -> item removed from the queue");
        }
      }
    }
    if (log.isDebugEnabled()) log.debug("peek job from queue:  " + this + " - " + job);
    return job;
  }

  /*
   *  local queue is locked by an active job
   */
  public void setJobPrinting(boolean printingFlag, SpoolJob job) {
    synchronized (printingMap) {
      if (printingFlag) {
        printingMap.put(job.getJobID(), null);
      } else {
        printingMap.remove(job.getJobID());
      }
    }
  }

  public boolean isJobPrinting(SpoolJob job) {
    boolean isActive;
    synchronized (printingMap) {
      isActive = printingMap.containsKey(job.getJobID());
    }
    return isActive;
  }

  protected SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  private PrinterDescriptor getPrinterDescriptor() {
    return printerData.getPrinterDescriptor();
  }

  public void print(SpoolJob aJob) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("try to print job: " + this + " " + aJob);
    }
    // LOCALQUEUE, JOBPRINTER and SHOWNAME all get the printer name, and PRINTEDPAGES starts at
    // "0".
    Map varMap = new HashMap();
    String printerName = getPrinterDescriptor().getName();
    varMap.put("LOCALQUEUE", printerName);
    varMap.put("JOBPRINTER", printerName);
    varMap.put("PRINTEDPAGES", "0");
    varMap.put("SHOWNAME", printerName);

    JobHandlerUtil.setJobVariables(aJob, varMap);
    // The job takes the current queue state, so a job sent to a held queue starts held too.
    JobHandlerUtil.setJobState(aJob, new Integer(queuestate));

    aJob.setPrinter(printerData);
    // The returned index is the job's position in the list and becomes the event's tree index.
    int queueindex = insertAtPrio(aJob.getJobLocator());

    if (printerData.isOpenView()) {
      JobChangeEvent event = new JobChangeEvent(aJob, (byte)2, (byte)1);
      event.setTreeIndex(queueindex);
      printerData.fireJobChanged(event);
    }
    // Starts a thread if none exists, otherwise cancels a pending shutdown.
    startQueue();
    if (log.isDebugEnabled()) {
      log.debug("starting queue " + this);
    }
  }

  public abstract void run();

  public void removeSpoolJob(SpoolJob job) {
    // Output already running for this job is aborted before the locator is removed.
    com.lh.spooler.printer2.Printer printer = getActiveDevice(job.getJobLocator());
    if (printer != null) printer.abort();

    // remove job from queue
    JobLocator locator = job.getJobLocator();
    boolean fireEvent = false;
    synchronized (queueItems) {
      Iterator it = queueItems.iterator();
      JobLocator l;
      while (it.hasNext()) {
        l = (JobLocator) it.next();
        if (l.equals(locator)) {
          queueItems.remove(l);
          fireEvent = true;
          // Breaks at once after removing, so the iterator is not advanced over the changed list.
          break;
        }
      }
    }

    // fire delete job event
    if (fireEvent && printerData.isOpenView()) {
      JobChangeEvent event = new JobChangeEvent(job, (byte) 1, (byte) 1);
      printerData.fireJobChanged(event);
    }
  }

  public void abortJob (SpoolJob spj) {
    removeSpoolJob(spj);
  }


  public void moveSpoolJob(SpoolJob job, int distance) {

    JobChangeEvent event = null;
    synchronized(queueItems) {
      try {
        int index = queueItems.indexOf(job.getJobLocator());
        // Example: with five items, index 1 and distance -3 give -2, clamped to 0; index 3 and
        // distance 4 give 7, clamped to 4. Clamping uses the size before removal, which still
        // works: removal shortens the list by one, so adding at that index appends.
        int newIndex = index + distance;
        // A locator not in the list returns without any event.
        if (index < 0)
          return;
        if (!((newIndex > -1) & (newIndex < queueItems.size()))) {
          if (distance < 0)
            newIndex = 0;
          else
            newIndex = queueItems.size()-1;
        }

        queueItems.remove(index);
        queueItems.add(newIndex, job.getJobLocator());

        event = new JobChangeEvent(job, (byte) 4, (byte) 1);
        event.setTreeIndex(newIndex);
        event.setOldTreeIndex(index);

      } catch (Exception ex) {
        log.error(ex);
      }
    }
    // The event is fired after the list lock is released.
    if (event!=null && printerData.isOpenView())
      printerData.fireJobChanged(event);
  }

  public void setALLofState(int aState) {
    synchronized(queueItems) {
      Integer state = new Integer(aState);
      Iterator it = queueItems.iterator();
      while (it.hasNext()) {
        JobLocator locator = (JobLocator) it.next();
        SpoolJob aJob = getSpooler().getJobHandler().getJob(locator);
        if (aJob!=null) {
          // only jobs still waiting at the printer take over the queue state
          if (aJob.getState().equals(SpoolJob.WAITINGFORPRINTER) ||
              aJob.getState().equals(SpoolJob.DELIVERYPROBLEM) ||
              aJob.getState().equals(SpoolJob.PRINTERHOLDON)) {
            try {
              // A failed update is logged, and the loop goes on with the next job.
              getSpooler().getJobHandler().setJobState(locator, state);
            } catch (Exception e) {
              log.error("queue state updated, but can't update job's state. jobLocator:" + locator, e);
            }
          }
        } else
          log.error("queue state updated, but can't update job's state - can't load job. jobLocator:" + locator);
      }
    }
  }


  public synchronized void setQueueState(int aState) {
    // Jobs are updated only on a real change, and before the field is assigned.
    if (queuestate != aState) {
      setALLofState(aState);
      queuestate = aState;
    }
  }

  synchronized int getQueueState() {
    return queuestate;
  }


  public int insertAtPrio(JobLocator aLocator) {
    synchronized (queueItems) {
      queueItems.add(aLocator);
      // Always appends at the end whatever the priority; an empty list gives index 0.
      return queueItems.size() - 1;
    }
  }

  public void jobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
    // A job moving into a state for which isRed is true leaves the queue; any other new state only
    // refreshes its entry.
    if (SpoolJob.isRed(aNewState)) {
      removeSpoolJob(aJob);
    } else {
      //ggf. AKTUALISIEREN
      fireUpdateEvent(aJob);
    }
  }

  public void fireUpdateEvent(SpoolJob job) {
    JobChangeEvent event = null;
    synchronized(queueItems) {
      int index = queueItems.indexOf(job.getJobLocator());
      event = new JobChangeEvent(job, (byte) 0, (byte) 1);
      // Jobs not in the list get no event; here the event is fired while the list lock is held.
      event.setTreeIndex(index);
      if (index > -1)
        printerData.fireJobChanged(event);
    }
  }

  public void removeReadyJob(SpoolJob aJob) {
    // Only finished jobs (printed, reprinted, aborted, failed, possibly printed) are taken out.
    if (aJob.getState().equals(SpoolJob.PRINTED)
        || aJob.getState().equals(SpoolJob.REPRINTED)
        || aJob.getState().equals(SpoolJob.ABORTED)
        || aJob.getState().equals(SpoolJob.FAILED)
        || aJob.getState().equals(SpoolJob.POSSIBLEPRINTED)
        ) {
      removeJob(aJob);
    }
  }

  protected void removeJob(SpoolJob aJob) {
    synchronized (queueItems) {
      queueItems.remove(aJob.getJobLocator());
    }
    // Unlike removeSpoolJob, the delete event is fired even if the locator was not in the list,
    // and without checking for an open view.
    printerData.fireJobChanged(new JobChangeEvent(aJob, (byte)1, (byte)1));
  }


  public void waitPrinterHoldOn() throws Exception {
    // Clears the printer's last error, holds the queue and its waiting jobs, then pauses 700 ms;
    // an interrupted pause is only printed.
    getPrinterDescriptor().setLastError("");
    setQueueState(SpoolJob.PRINTERHOLDON);
    try {
      Thread.currentThread();
      Thread.sleep(700);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }



  public void waitDeliveryProblem() {
    try {
      setQueueState(SpoolJob.DELIVERYPROBLEM);

      // wait longer after each repeated delivery problem
      synchronized (waitObj) {
        try {
          // Waits 45 s, then 90, 180, 360 and 720 s on later calls, capped there because
          // errorCount stops at 16; wakeUpPrinter ends a wait early. Nothing in this class resets
          // errorCount.
          waitObj.wait(errorCount * 45000);
        }
        catch (Exception ex) {
          System.err.println("waiting exc" + ex);
        }
      }

      if (errorCount < 16) {
        errorCount = errorCount * 2;
      }
      errorHold = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

public void wakeUpPrinter() {
  synchronized(waitObj) {
      // Wakes a single thread waiting in waitDeliveryProblem.
      waitObj.notify();
  }
}

public synchronized void stopQueue() {
  if (log.isDebugEnabled())
    log.debug("stopping thread instance " + queueThread + " of queue "+this);
  // Clearing queueThread lets the next startQueue create a fresh thread, and the printer drops its
  // reference to this queue.
  run = false;
  queueThread = null;
  printerData.setLocalQueue(null);
}

public synchronized void startQueue() {
  if (queueThread == null) {
    queueThread = new Thread(this);
    // Threads are named "Queue_" plus the printer name.
    queueThread.setName("Queue_" + getPrinterDescriptor().getName());
    if (log.isDebugEnabled()) {
      log.debug("new thread instance " + queueThread + "created for queue "+this);
    }
    run = true;
    setShuttingDown(false);
    queueThread.start();
  } else {
    if (log.isDebugEnabled()) {
      log.debug("using existing thread instance " + queueThread + " for queue "+this);
    }
    if (isShuttingDown()) {
      cancelShutDownSequence();
    }
  }
}

public synchronized boolean isRunning() {
  return run;
}

/**
 * Sleeps the calling thread for the shutdown delay (30 s unless changed), then stops the queue
 * only if it is empty at that moment. The shuttingDown flag is not checked again.
 */
public void startShutDownSequence() {
  setShuttingDown(true);
  if (log.isDebugEnabled()) {
    log.debug(this + " start shutdown sequence... ");
  }
  Util.sleep(getShutdownDelay());
  if (isEmpty()) {
    stopQueue();
    if (log.isDebugEnabled()) {
      log.debug(this + " shutdown complete.");
    }
  } else {
    if (log.isDebugEnabled()) {
      log.debug(this + " shutdown aborted.");
    }
  }
}

/**
 * Clears the flag and interrupts the queue thread; startQueue calls this when a job arrives during
 * a shutdown.
 */
public synchronized void cancelShutDownSequence() {
  setShuttingDown(false);
  queueThread.interrupt();
}

public synchronized boolean isShuttingDown() {
  return shuttingDown;
}

public synchronized void setShuttingDown(boolean shuttingDown) {
  this.shuttingDown = shuttingDown;
}

public synchronized long getShutdownDelay() {
  return shutdownDelay;
}

public synchronized void setShutdownDelay(long shutdownDelay) {
  this.shutdownDelay = shutdownDelay;
}

public boolean isEmpty() {
  boolean res;
  synchronized (queueItems) {
    res = queueItems.size() <= 0;
  }
  return res;
}

}

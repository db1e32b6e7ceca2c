/*
 * Runs one printer's job queue on its own thread. Each pass of run calls tryToPrint, which acts on
 * at most the top job. An empty queue stops the queue. A printer type change drains every job by
 * redirection. An error hold waits with a growing timeout, and a plain hold pauses 700 ms.
 * Otherwise the top job is redirected to another printer or handed to doPrint. An exception while
 * printing or redirecting sets errorHold, so the next pass waits in waitDeliveryProblem. The pre-
 * and post-processing methods find the job's task item and pass a ProgramExecutionCommand to its
 * program, which also serves as the callback.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerInt;

public class PrinterQueue extends Queue implements Runnable {
  /**
   * Set by tryToPrint when handling the top job throws. Cleared again only at the end of
   * waitDeliveryProblem.
   */
  private boolean errorHold = false;
  /**
   * Multiplier for the 45000 ms delivery-problem wait. It doubles after each wait while below 16,
   * giving 1, 2, 4, 8, 16, then stays at 16, so waits run 45 s, 90 s, 180 s, 360 s, then 720 s. It
   * goes back to 1 after any pass that ends without an error hold.
   */
  private int ErrorCount = 1;

  public PrinterQueue(Printer aPrinterData) throws Exception {
    super(aPrinterData);
    
    if (log.isDebugEnabled()) {
      log.debug("PrinterQueue "  + this + " created for printer " + aPrinterData.getName());
    }
  }
  
  /**
   * && binds tighter than ||, so the queue holds when the printer is paused, or when redirection
   * is on but no redirection locator is set.
   */
  protected boolean isOnHold() {
    return printerData.getPrinterDescriptor().isPaused() || 
            printerData.isRedirect() && printerData.getPrinterDescriptor().getRedirectionLocator() == null;
  }
  
  protected boolean isOnErrorHold() {
    return errorHold;
  }

  protected void setErrorHold(boolean aErrorHoldOn) {
    errorHold = aErrorHoldOn;
  }

  /**
   * A null result tells tryToPrint to print locally through doPrint instead of redirecting.
   */
  protected Printer getRedirectPrinter() {
    return printerData.isRedirect() ? printerData.getRedirectionPrinter() : null; 
  }
  
  /**
   * built-in printer queue implementation doesn't support printer-type changes
   * and always returns FALSE
   */
  protected boolean isPrinterTypeChanged() {
    return false;
  }
  
  /**
   * The job is put into the target's local queue before it is removed here. If print throws,
   * removeSpoolJob is skipped and the job stays at the top. A null printer does nothing, and an
   * empty queue only logs an error.
   */
  public void redirectTopJob(Printer aPrinter) throws Exception {
    if (aPrinter != null) {
      SpoolJob job = peekJob();
      if (job != null) {
        Queue redirectPrinterQueue = aPrinter.getLocalQueue();
        if (log.isDebugEnabled()) {
          log.debug("redirectPrinterQueue.print(job) -> local queue: " + this + " job: " + job);
        }
  
        redirectPrinterQueue.print(job);
        removeSpoolJob(job);
      } else {
        log.error("can not peek job to execute redirect-job request");
      }
    }
  }
  
  protected void doPrint() throws Exception {
    throw new RuntimeException("unsupported method call");
  }

  /**
   * Stops the queue, then moves jobs one at a time into printerData's local queue until this queue
   * is empty. A failed redirect is logged and the loop tries the same top job again.
   */
  void onPrinterTypeChanged() {
    stopQueue();

    while (!isEmpty()) {
      try {
        redirectTopJob(printerData);
      } catch (Exception e) {
        log.error("can't redirect job from old-type printer queue to the new one", e);
      }
    }
  }

  /**
   * The order of the checks sets priority: a type change goes before an error hold, which goes
   * before a pause or missing redirection target, which goes before real work.
   */
  protected void tryToPrint() {
    if (isEmpty()) {
      stopQueue();
    } else {
      if (isPrinterTypeChanged()) {
        onPrinterTypeChanged();
      } else if (isOnErrorHold()) {
        waitDeliveryProblem();
      } else if (isOnHold()) {
        waitPrinterHoldOn();
      } else {
        try {
          Printer redirectPrinter = getRedirectPrinter();
          if (redirectPrinter == null) {
            doPrint();
          } else {
            redirectTopJob(redirectPrinter);
          }
        } catch (Exception e) {
          // The next pass sees the hold and goes to waitDeliveryProblem instead of retrying at
          // once.
          setErrorHold(true);
          log.error("can't process top-job in printer-queue", e);
        }
      }
      
      // A pass that ran without an error, or a completed delivery-problem wait, resets the backoff
      // to its shortest step.
      if (!isOnErrorHold()) {
        ErrorCount = 1;
      }
    }
  }
  
  @Override
  public void run() {
    if (log.isDebugEnabled()) {
      log.debug("PrinterQueue[" + this + "] started");
    }
    
    // Each iteration does one tryToPrint pass, so stopping the queue ends the thread after the
    // current pass.
    while (isRunning()) {
      tryToPrint();
    }

    if (log.isDebugEnabled()) {
      log.debug("PrinterQueue[" + this + "] stopped");
    }
  }
  
  /**
   * The Program itself is returned as the ProgramExecutorCallback. The same holds for the two
   * post-processing getters below.
   */
  private ProgramExecutorCallback getPreProcessingListener(Program aProgram) {
    return aProgram;
  }

  private ProgramExecutorCallback getPostProcessingOKListener(Program aProgram) {
    return aProgram;
  }

  private ProgramExecutorCallback getPostProcessingFailedListener(Program aProgram) {
    return aProgram;
  }
  
  /**
   * The task item comes from the job, or else is looked up by task name and task item name. With
   * no task item an error is logged, and with no pre-processing program only a debug line is
   * written. The command carries no next tasks and asks for no job-info update.
   */
  protected void executePreProcessing(SpoolJob job) {
    TaskItem ti = job.getTaskItem();
    if (ti == null) {
      ti = (TaskItem)getSpooler().getTaskHandler().getTaskItem(job.getTaskName(), job.getTaskItemName());
    }
    
    if (ti != null) {
      Program prg = ti.getPreProcessingProgram();
      
      if (prg != null) {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] pre-processing started, " + job);
        }
    
        prg.process(new ProgramExecutionCommand(job.getJobLocator(), null, getPreProcessingListener(prg), false));
      } else {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] pre-processing execution request ignored: no pre-processing program defined, " + job);
        }
      }
    } else {
      log.error("can't execute pre-printing processing: task-item is NULL");
    }
  }
  
  /**
   * A delivery problem runs the same program as a failed print.
   */
  protected void executePostProcessingDevileryProblem(SpoolJob job) {
    executePostProcessingFailed(job);
  }
  
  /**
   * Follows the same lookup and skip rules as executePreProcessing, but runs the task item's
   * post-processing OK program.
   */
  protected void executePostProcessingOK(SpoolJob job) {
    TaskItem ti = job.getTaskItem();
    if (ti == null) {
      ti = (TaskItem)getSpooler().getTaskHandler().getTaskItem(job.getTaskName(), job.getTaskItemName());
    }
    
    if (ti != null) {
      Program prg = ti.getPostProcessingProgramOk();
      
      if (prg != null) {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] post-processing-ok started, " + job);
        }
    
        prg.process(new ProgramExecutionCommand(job.getJobLocator(), null, getPostProcessingOKListener(prg), false));
      } else {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] post-processing-ok execution request ignored: no post-processing-ok program defined, " + job);
        }
      }
    } else {
      log.error("can't execute post-processing-ok processing: task-item is NULL");
    }
  }
  
  /**
   * Follows the same lookup and skip rules as executePreProcessing, but runs the task item's
   * post-processing failed program.
   */
  protected void executePostProcessingFailed(SpoolJob job) {
    TaskItem ti = job.getTaskItem();
    if (ti == null) {
      ti = (TaskItem)getSpooler().getTaskHandler().getTaskItem(job.getTaskName(), job.getTaskItemName());
    }
    
    if (ti != null) {
      Program prg = ti.getPostProcessingProgramFailed();
      
      if (prg != null) {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] post-processing-failed started, " + job);
        }
    
        prg.process(new ProgramExecutionCommand(job.getJobLocator(), null, getPostProcessingFailedListener(prg), false));
      } else {
        if (log.isDebugEnabled()) {
          log.debug("PrinterQueue[" + printerData + "] post-processing-failed execution request ignored: no post-processing-failed program defined, " + job);
        }
      }
    } else {
      log.error("can't execute post-processing-failed processing: task-item is NULL");
    }
  }
  
  public void prepairePrintJob(SpoolJob job) throws Exception {
    throw new RuntimeException("unsupported method call");
  }

  public void setPrintJobOk(SpoolJob job) throws Exception {
    Integer state = job.getState();

    // The job is set to PRINTED and given a success history message only when it is not in a red
    // state and not already POSSIBLEPRINTED or PRINTED. This keeps a repeat call from adding a
    // second message.
    if (!SpoolJob.isRed(state)
        && !state.equals(SpoolJob.POSSIBLEPRINTED)
        && !state.equals(SpoolJob.PRINTED)) {
      JobHandlerInt  jh       = getSpooler().getJobHandler();
      JobLocator jobLocator = job.getJobLocator();

      jh.addJobHistoryMessage(jobLocator, Config.res.getString("Queue_Print_was_successful"));
      jh.setJobState(jobLocator, SpoolJob.PRINTED);
    }

    // The printer's last error and the queue state are reset whether or not the job state changed.
    printerData.setLastError("");

    setQueueState(SpoolJob.WAITINGFORPRINTER);
  }

  @Override
  public void waitPrinterHoldOn() {
    try {
      printerData.setLastError("");
      setQueueState(SpoolJob.PRINTERHOLDON);

      // This short sleep keeps the run loop from spinning while the printer stays on hold. An
      // interrupt ends the sleep early without logging.
      Thread.sleep(700);
    } catch (InterruptedException ie) {
      
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  @Override
  public void waitDeliveryProblem() {
    try {
      setQueueState(SpoolJob.DELIVERYPROBLEM);
      synchronized (waitObj) {
        try {
          // The wait can end early if another thread notifies waitObj. For example, with
          // ErrorCount at 4 it waits up to 180000 ms.
          waitObj.wait(ErrorCount * 45000);
        } catch (Exception ex) {
          log.error("waiting exc", ex);
        }
      }
      if (ErrorCount < 16) {
        ErrorCount *= 2;
      }
      // Clearing the hold lets the next pass retry the top job.
      errorHold = false;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }
}

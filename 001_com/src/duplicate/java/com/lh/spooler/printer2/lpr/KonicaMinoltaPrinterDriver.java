/*
 * Sends a job over LPR through the parent driver while a MIBFeedback thread watches the printer
 * for the job's progress. doPrint makes a job ID and starts the feedback thread. It then checks
 * the data file for a leading UEL_COMMAND, prepares the PJL start and end blips, and delegates the
 * transfer to the parent. An anonymous handler routes the thread's events into the shared
 * DoPrintResult and stops the thread. The feedback field is shared by doPrint and these callbacks,
 * so a second concurrent doPrint on one instance would replace it.
 */
package com.lh.spooler.printer2.lpr;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.printer.command.PJLUtil;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.RuntimeControllerInt;

import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class KonicaMinoltaPrinterDriver extends LPRPrinterDriver {

  private static final Logger log = Logger.getLogger("spooler.printer.driver.lpr.konica-minolta");

  /**
   * in ms; we are waiting for PJL feedback 1 minute
   */
  public static final long DEFAULT_TIMEOUT = 60000;

  public static final long MONITOR_CONNECTION_PING = 3000;

  public static final byte[] UEL_COMMAND = new byte[] { (byte) 0x1B, (byte) 0x25, (byte) 0x2D,
      (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x58 };

  /**
   * Timeout settings are copied into each MIBFeedback when it is created, so changing them affects
   * only later jobs.
   */
  private long timeout;
  private boolean timeoutEnabled;
  /**
   * Feedback thread of the current job; set in doPrint and stopped by the callbacks and by
   * doPrint's finally block.
   */
  private MIBFeedback feedback;

  /**
   * PJL text for the current job, filled by validateDataFileOffset and returned by getPJLBilps.
   */
  private String blipStart;
  private String blipEnd;

  private String mibIDPrefix;

  public KonicaMinoltaPrinterDriver(String aHostName, int aDataFileID) {
    super(aHostName, aDataFileID);
  }

  public KonicaMinoltaPrinterDriver(String aHostName, int aPort, int aDataFileID) {
    super(aHostName, aPort, aDataFileID);
  }

  /**
   * @return the timeoutEnabled
   */
  public boolean isTimeoutEnabled() {
    return timeoutEnabled;
  }

  /**
   * @param aTimeoutEnabled
   *          the timeoutEnabled to set
   */
  public void setTimeoutEnabled(boolean aTimeoutEnabled) {
    timeoutEnabled = aTimeoutEnabled;
  }

  /**
   * @return the timeout in ms
   */
  public long getTimeout() {
    return timeout;
  }

  /**
   * @param aTimeout
   *          the timeout to set in ms
   */
  public void setTimeout(long aTimeout) {
    timeout = aTimeout;
  }

  private String generateMIBJobID(PrintJobCommand aCommand) {
    // origin, job locator and a random number, cut to 30 characters
    StringBuffer sb = new StringBuffer();
    sb.append(aCommand.getOriginDescription()).append("|").append(aCommand.getJobLocator())
        .append("|").append(Math.random() * 999999);
    // Only the first 30 characters are kept; e.g. a 28-character origin leaves just the separator
    // and one locator character, with no random part.
    if (sb.length() > 30) {
      sb.delete(30, sb.length());
    }

    return sb.toString();
  }

  /**
   * Reads the first UEL_COMMAND.length bytes of the data file; on an exact match the data file
   * offset is set to that length. The blips are built from the MIB job ID and the page range.
   */
  private void validateDataFileOffset(String aMIBJobID, PrintJobCommand aCommand) throws Exception {
    RandomAccessFile raf = null;
    try {
      setPjlCompatible(true);
      raf = new RandomAccessFile(aCommand.getDataFile(), "r");
      byte[] buffer = new byte[UEL_COMMAND.length];
      raf.read(buffer);
      if (Arrays.equals(UEL_COMMAND, buffer)) {
        setDataFileOffset(UEL_COMMAND.length);
      }
      setBlipStart(generateBlipStart(aMIBJobID, aCommand.getPageFrom(), aCommand.getPageTo()));
      setBlipEnd(generateBlipEnd(aMIBJobID));
    } finally {
      // Closing in finally releases the file even when reading or blip generation throws.
      if (raf != null)
        raf.close();
    }
  }

  /**
   * @return the blipStart
   */
  public String getBlipStart() {
    return blipStart;
  }

  /**
   * @param aBlipStart
   *          the blipStart to set
   */
  public void setBlipStart(String aBlipStart) {
    blipStart = aBlipStart;
  }

  /**
   * @return the blipEnd
   */
  public String getBlipEnd() {
    return blipEnd;
  }

  /**
   * @param aBlipEnd
   *          the blipEnd to set
   */
  public void setBlipEnd(String aBlipEnd) {
    blipEnd = aBlipEnd;
  }

  @Override
  protected String[] getPJLBilps(SpoolJob job, int startPage, int endPage) throws Exception {
    // Ignores its arguments and returns the blips prepared for the current job, so
    // validateDataFileOffset must have run first.
    return new String[] { blipStart, blipEnd };
  }

  @Override
  protected DoPrintResult doPrint(PrintJobCommand aCommand,
      PrinterDriverFeedbackHandlerInt aDriverFeedback) {
    // This one result object is shared with the feedback callbacks, which may set flags on it from
    // the feedback thread while this method runs.
    DoPrintResult res = new DoPrintResult();
    try {
      String mibJobID = generateMIBJobID(aCommand);
      if (mibJobID == null) {
        throw new RuntimeException("MIB-jobID can not be NULL");
      }
      if (log.isDebugEnabled())
        log.debug("jobID-MIB: " + mibJobID);

      if (log.isEnabledFor(Priority.DEBUG))
        log.debug("creating and starting feedback thread...");
      feedback = createFeedbackThread(aCommand.getJobLocator(), mibJobID, aCommand, aDriverFeedback,
          res);
      // The thread is started before any data is transferred.
      feedback.start();
      if (log.isEnabledFor(Priority.DEBUG))
        log.debug("feedback thread started; printing...");

      // strips a leading UEL and prepares the PJL start/end blips
      validateDataFileOffset(mibJobID, aCommand);

      // Runs after validateDataFileOffset so that the offset and the blips are already set.
      super.doPrint(aCommand, aDriverFeedback, res);

      if (log.isEnabledFor(Priority.DEBUG))
        log.debug("data has been delivered to the physical printing device");

      // we can try to check for callback and print result
      if (res.isDelivered()) {
        // Completion is signalled and the thread joined only after a delivered transfer. join
        // blocks until the feedback thread ends, e.g. after a completion, abort or timeout
        // callback has called stop.
        feedback.transferComplete();
        if (log.isEnabledFor(Priority.DEBUG))
          log.debug("joining feedback thread...");
        feedback.join();
      }
    } catch (Exception e) {
      // we must check, whether we have been delivered or not
      if (!res.isDelivered()) {
        // A failure before delivery becomes a delivery problem carrying the exception message;
        // after delivery the result is left as it is.
        res.setDeliveryProblem(true);
        res.setMessage("unable to transfer data " + e.getMessage());
        if (log.isEnabledFor(Priority.WARN))
          log.warn("unable to transfer data", e);
      } else {
        // an error after delivery is only logged
        if (log.isEnabledFor(Priority.WARN))
          log.warn("Error occured after job has been delivered", e);
      }
    } finally {
      if (feedback != null) {
        // the feedback thread is always closed when printing ends
        feedback.stop();
        if (log.isEnabledFor(Priority.DEBUG))
          log.debug("feedback stopped");
      }
    }
    return res;
  }

  private MIBFeedback createFeedbackThread(JobLocator aJobLocator, String aMIBJobID,
      RuntimeControllerInt aController, final PrinterDriverFeedbackHandlerInt aDriverFeedback,
      final DoPrintResult aResult) {
    // Each callback forwards to a private handler bound to this job's result and upstream feedback
    // handler.
    MIBFeedbackHandlerInt feedbackHandler = new MIBFeedbackHandlerInt() {

      public void setJobCompleted() {
        KonicaMinoltaPrinterDriver.this.onJobCompletedCommand(aResult);
      }

      public void setJobAborted() {
        KonicaMinoltaPrinterDriver.this.onJobAbortedCommand(aResult);
      }

      public void setJobCanceled() {
        KonicaMinoltaPrinterDriver.this.onJobCanceledCommand(aResult);
      }

      public void setNumberOfPrintedPages(JobLocator aLocator, int aPrintedPages) {
        KonicaMinoltaPrinterDriver.this.onNumberOfPrintedPagesCommand(aLocator, aPrintedPages,
            aResult, aDriverFeedback);
      }

      public void setNumberOfPrintedSheets(JobLocator aLocator, int aPrintedSheets) {
        KonicaMinoltaPrinterDriver.this.onNumberOfPrintedSheetsCommand(aLocator, aPrintedSheets,
            aResult, aDriverFeedback);
      }

      public void setFeedbackTimeout() {
        KonicaMinoltaPrinterDriver.this.onFeedbackTimeout(aResult);
      }
    };
    MIBFeedback res = new MIBFeedback(getHostName(), feedbackHandler, aController, aJobLocator,
        aMIBJobID);
    res.setTimeoutEnabled(isTimeoutEnabled());
    res.setTimeout(getTimeout());
    return res;
  }

  @Override
  protected void returnCode2DoPrintResult(int aReturnCode, DoPrintResult aResult) {
    // Return codes 0 and 1 count as delivered, and 1 adds a handshake note. -3 marks the job
    // aborted, and -1 or -2 a connection problem. Any other value, e.g. 5 or -4, marks it failed.
    if (aReturnCode == 0) {
      aResult.setDelivered(true);
    } else if (aReturnCode == 1) {
      aResult.setDelivered(true);
      aResult.setMessage("Unable to complete handshake; file transfer has been successful");
    } else if (aReturnCode == -3) {
      aResult.setAborted(true);
    } else if (aReturnCode == -1 || aReturnCode == -2) {
      aResult.setDeliveryProblem(true);
      aResult.setMessage("Connection failed");
    } else {
      aResult.setFailed(true);
    }
  }

  /**
   * Completion, abort and cancel each set a flag and stop the feedback thread, letting doPrint's
   * join return; abort and cancel both set abortedAtPrinter.
   */
  private void onJobCompletedCommand(DoPrintResult aResult) {
    aResult.setPrinted(true);
    if (feedback != null)
      feedback.stop();
  }

  private void onJobAbortedCommand(DoPrintResult aResult) {
    aResult.setAbortedAtPrinter(true);
    if (feedback != null)
      feedback.stop();
  }

  private void onJobCanceledCommand(DoPrintResult aResult) {
    aResult.setAbortedAtPrinter(true);
    if (feedback != null)
      feedback.stop();
  }

  /**
   * If the upstream handler throws on a count, the job is marked failed with that exception and
   * monitoring stops.
   */
  private void onNumberOfPrintedPagesCommand(JobLocator aLocator, int aPrintedPages,
      DoPrintResult aResult, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
    try {
      aDriverFeedback.setPrintedPages(aLocator, aPrintedPages);
    } catch (Exception e) {
      aResult.setFailed(true);
      aResult.setMessage(e.getMessage());
      aResult.setException(e);
      if (feedback != null)
        feedback.stop();
    }
  }

  /**
   * Same as the page handler, but for sheet counts.
   */
  private void onNumberOfPrintedSheetsCommand(JobLocator aLocator, int aPrintedPages,
      DoPrintResult aResult, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
    try {
      aDriverFeedback.setPrintedSheets(aLocator, aPrintedPages);
    } catch (Exception e) {
      aResult.setFailed(true);
      aResult.setMessage(e.getMessage());
      aResult.setException(e);
      if (feedback != null)
        feedback.stop();
    }
  }

  /**
   * A timeout only records a message; flags already set, such as delivered, stay as they are.
   */
  private void onFeedbackTimeout(DoPrintResult aResult) {
    aResult.setMessage("feddback timeout");
    feedback.stop();
  }

  private String generateBlipStart(String aJobName, int aFromPage, int aToPage) {
    return PJLUtil.getJobStartCommand(aJobName, aFromPage, aToPage);
  }

  /**
   * The end blip is the job end command followed by PJLUtil's UEL end command, both built for the
   * MIB job ID.
   */
  private String generateBlipEnd(String aJobName) {
    return PJLUtil.getJobEndCommand(aJobName) + PJLUtil.getUELEndCommand();
  }
}

/*
 * Sends a print job over LPR while a separate MIBFeedback thread watches the same job on the
 * printer and reports back. doPrint builds a job ID of at most 30 characters and starts the
 * feedback thread. It then checks whether the data file begins with a UEL sequence, stores the PJL
 * start and end blips named after that ID, and hands the transfer to the superclass. Callbacks
 * from the thread write printed, aborted or page and sheet counts into the shared DoPrintResult
 * and stop the thread through the shared feedback field.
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
    public static final long DEFAULT_TIMEOUT = 60000L;

    public static final long MONITOR_CONNECTION_PING = 3000L;

    /**
     * PJL Universal Exit Language Befehl (ESC%-12345X).
     */
    public static final byte[] UEL_COMMAND = new byte[] {0x1b, 0x25, 0x2d, 0x31, 0x32, 0x33, 0x34, 0x35, 0x58};

    /**
     * Copied into each MIBFeedback built by createFeedbackThread; it stays 0 until setTimeout is
     * called.
     */
    private long timeout;

    /**
     * Copied into each new MIBFeedback together with timeout.
     */
    private boolean timeoutEnabled;

    /**
     * The watcher of the current doPrint call. It is read by the callbacks so they can stop it,
     * and by doPrint's finally block.
     */
    private MIBFeedback feedback;

    /**
     * Set for each job by validateDataFileOffset and returned by getPJLBilps.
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

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean aTimeoutEnabled) {
        timeoutEnabled = aTimeoutEnabled;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long aTimeout) {
        timeout = aTimeout;
    }

    /**
     * Erzeugt eine MIB-Job-ID aus OriginDescription, JobLocator und einer Zufallszahl.
     */
    private String generateMIBJobID(PrintJobCommand aCommand) {
	// Example: origin "HOSTA", locator "7" and random value 512345.678 give "HOSTA|7|512345.678…",
	// which is then cut to 30 characters.
	StringBuffer sb = new StringBuffer();
	sb.append(aCommand.getOriginDescription()).append("|").append(aCommand.getJobLocator()).
	  append("|").append((Math.random() * 999999));
	// If the origin description and locator already fill 30 characters, the random part is cut off
	// completely.
	if (sb.length() > 30) { // we have a maximum restriction of 30 bytes
	    sb.delete(30, sb.length());
	}
	return sb.toString();
    }

    /**
     * Prueft ob die Datendatei mit einem UEL Befehl beginnt. Ist dies der Fall, wird der Datenoffset
     * hinter den Befehl gesetzt. Erzeugt ausserdem die PJL Start und End Blips.
     *
     * @throws Exception Wird geworfen, wenn die Datendatei nicht gelesen werden kann
     */
    private void validateDataFileOffset(String aMIBJobID, PrintJobCommand aCommand) throws Exception {
        RandomAccessFile raf = null;
        try {
            // This is set for every job, whether or not the file starts with UEL.
            setPjlCompatible(true);
            raf = new RandomAccessFile(aCommand.getDataFile(), "r");
            byte[] buffer = new byte[UEL_COMMAND.length];
            // A file shorter than 9 bytes leaves the rest of the buffer zero, so the comparison
            // below fails.
            raf.read(buffer);
            if (Arrays.equals(UEL_COMMAND, buffer)) {
                // This skips the 9 UEL bytes. It is only set on a match, so otherwise the offset
                // keeps whatever value it already had.
                setDataFileOffset(UEL_COMMAND.length);
            }
            // The same MIB job ID that the feedback thread watches is used as the PJL job name.
            setBlipStart(generateBlipStart(aMIBJobID, aCommand.getPageFrom(), aCommand.getPageTo()));
            setBlipEnd(generateBlipEnd(aMIBJobID));
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    public String getBlipStart() {
        return blipStart;
    }

    public void setBlipStart(String aBlipStart) {
        blipStart = aBlipStart;
    }

    public String getBlipEnd() {
        return blipEnd;
    }

    public void setBlipEnd(String aBlipEnd) {
        blipEnd = aBlipEnd;
    }

    /**
     * Liefert die vorbereiteten PJL Start und End Blips.
     */
    @Override
    protected String[] getPJLBilps(SpoolJob job, int startPage, int endPage)
        throws Exception {
        // The job and page arguments are ignored. Both values are null until
        // validateDataFileOffset has run.
        return new String[]{blipStart, blipEnd};
    }

    @Override
    protected DoPrintResult doPrint(final PrintJobCommand aCommand, final PrinterDriverFeedbackHandlerInt aDriverFeedback) {
        final DoPrintResult res = new DoPrintResult();
        try {
            String mibJobID = generateMIBJobID(aCommand);
            if (mibJobID == null) {
                throw new RuntimeException("MIB-jobID can not be NULL");
            }
            if (log.isDebugEnabled()) {
                log.debug("jobID-MIB: " + mibJobID);
            }

            if (log.isEnabledFor(Priority.DEBUG)) {
                log.debug("creating and starting feedback thread...");
            }

            // The thread is started before any data is sent, so printer events from the start of
            // the job are seen.
            feedback = createFeedbackThread(aCommand.getJobLocator(), mibJobID, aCommand, aDriverFeedback, res);
            feedback.start();

            if (log.isEnabledFor(Priority.DEBUG)) {
                log.debug("feedback thread started; printing...");
            }

            // This must come before super.doPrint, because the data offset and the blips are set
            // here.
            validateDataFileOffset(mibJobID, aCommand);

            // The three-argument superclass call writes its outcome into res, which is checked
            // next.
            super.doPrint(aCommand, aDriverFeedback, res);

            if (log.isEnabledFor(Priority.DEBUG)) {
                log.debug("data has been delivered to the physical printing device");
            }

            // Only a delivered job waits for printer feedback. After transferComplete, join blocks
            // until the feedback thread ends.
            if (res.isDelivered()) {
                feedback.transferComplete();

                if (log.isEnabledFor(Priority.DEBUG)) {
                    log.debug("joining feedback thread...");
                }

                feedback.join();

            }
        } catch (Exception e) {
            // A failure before delivery becomes a delivery problem with a message. A failure after
            // delivery is only logged and leaves res as it was.
            if (!res.isDelivered()) {
                res.setDeliveryProblem(true);
                res.setMessage("unable to transfer data " + e.getMessage());
                if (log.isEnabledFor(Priority.WARN)) {
                    log.warn("unable to transfer data", e);
                }
            } else {
                if (log.isEnabledFor(Priority.WARN)) {
                    log.warn("Error occured after job has been delivered", e);
                }
            }
        } finally {
            // The feedback thread is stopped on every exit path, including success, so it never
            // outlives this call.
            if (feedback != null) {
                feedback.stop();
                if (log.isEnabledFor(Priority.DEBUG)) {
                    log.debug("feedback stopped");
                }
            }
        }

        return res;
    }

    /**
     * Erzeugt einen neuen MIBFeedback Thread.
     */
    private MIBFeedback createFeedbackThread(
        final JobLocator aJobLocator,
        final String aMIBJobID,
        final RuntimeControllerInt aController,
        final PrinterDriverFeedbackHandlerInt aDriverFeedback,
        final DoPrintResult aResult) {
        // Each callback is bound to this job's result object and driver feedback, and forwards to
        // a private handler below.
        MIBFeedbackHandlerInt feedbackHandler = new MIBFeedbackHandlerInt() {

            @Override
            public void setJobCompleted() {
                onJobCompletedCommand(aResult);
            }

            @Override
            public void setJobAborted() {
                onJobAbortedCommand(aResult);
            }

            @Override
            public void setJobCanceled() {
                onJobCanceledCommand(aResult);
            }

            @Override
            public void setNumberOfPrintedPages(JobLocator aLocator, int aPrintedPages) {
                onNumberOfPrintedPagesCommand(aLocator, aPrintedPages, aResult, aDriverFeedback);
            }

            @Override
            public void setNumberOfPrintedSheets(JobLocator aLocator, int aPrintedSheets) {
                onNumberOfPrintedSheetsCommand(aLocator, aPrintedSheets, aResult, aDriverFeedback);
            }

            @Override
            public void setFeedbackTimeout() {
                onFeedbackTimeout(aResult);
            }
        };
        // aController is the PrintJobCommand passed in by doPrint.
        MIBFeedback res = new MIBFeedback(getHostName(), feedbackHandler, aController, aJobLocator, aMIBJobID);
        res.setTimeoutEnabled(isTimeoutEnabled());
        res.setTimeout(getTimeout());
        return res;
    }

    /**
     * Wertet Rueckgabecode von 'super.doPrint' aus und mappt diesen auf 'aResult'.
     */
    @Override
    protected void returnCode2DoPrintResult(int aReturnCode, DoPrintResult aResult) {
        // 0 means delivered, and 1 means delivered with a handshake note. -3 means aborted, -1 or
        // -2 means a delivery problem, and any other code, for example 5, marks the job failed.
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
     * Der Job wurde am Drucker fertig gedruckt.
     */
    private void onJobCompletedCommand(DoPrintResult aResult) {
        // The job is finished at the printer, so watching stops.
        aResult.setPrinted(true);
        if (feedback != null) {
            feedback.stop();
        }
    }

    /**
     * Der Job wurde am Drucker abgebrochen.
     */
    private void onJobAbortedCommand(DoPrintResult aResult) {
        aResult.setAbortedAtPrinter(true);
        if (feedback != null) {
            feedback.stop();
        }
    }

    /**
     * Der Job wurde am Drucker gecancelt.
     */
    private void onJobCanceledCommand(DoPrintResult aResult) {
        // A cancel is recorded the same way as an abort.
        aResult.setAbortedAtPrinter(true);
        if (feedback != null) {
            feedback.stop();
        }
    }

    /**
     * Der Drucker hat uns die Anzahl der gedruckten Seiten mitgeteilt, gib sie an das Driver-Feedback weiter.
     */
    private void onNumberOfPrintedPagesCommand(final JobLocator aLocator,
                                               final int aPrintedPages,
                                               DoPrintResult aResult,
                                               final PrinterDriverFeedbackHandlerInt aDriverFeedback) {
        try {
            aDriverFeedback.setPrintedPages(aLocator, aPrintedPages);
        } catch (Exception e) {
            // If a count cannot be passed on, the whole result is marked failed and watching ends.
            aResult.setFailed(true);
            aResult.setMessage(e.getMessage());
            aResult.setException(e);
            if (feedback != null) {
                feedback.stop();
            }
        }
    }

    /**
     * Der Drucker hat uns die Anzahl der gedruckten Blaetter mitgeteilt, gib sie an das Driver-Feedback weiter.
     */
    private void onNumberOfPrintedSheetsCommand(final JobLocator aLocator,
                                                final int aPrintedPages,
                                                DoPrintResult aResult,
                                                final PrinterDriverFeedbackHandlerInt aDriverFeedback) {
        try {
            aDriverFeedback.setPrintedSheets(aLocator, aPrintedPages);
        } catch (Exception e) {
            aResult.setFailed(true);
            aResult.setMessage(e.getMessage());
            aResult.setException(e);
            if (feedback != null) {
                feedback.stop();
            }
        }
    }

    /**
     * Feedback hat Timeout geliefert.
     */
    private void onFeedbackTimeout(DoPrintResult aResult) {
        aResult.setMessage("feddback timeout");
        // Only the message is set, with no status flag. No null check is needed, because feedback
        // is assigned before its thread starts and that thread is the only caller.
        feedback.stop();
    }

    /**
     * Erzeugt ein PJL Command und liefert es zurueck.
     */
    private String generateBlipStart(String aJobName, int aFromPage, int aToPage) {
        return PJLUtil.getJobStartCommand(aJobName, aFromPage, aToPage);
    }

    /**
     * Erzeugt ein PJL Command und liefert es zurueck.
     */
    private String generateBlipEnd(String aJobName) {
        // The end blip closes the PJL job and then appends the UEL end sequence.
        return PJLUtil.getJobEndCommand(aJobName) + PJLUtil.getUELEndCommand();
    }
}

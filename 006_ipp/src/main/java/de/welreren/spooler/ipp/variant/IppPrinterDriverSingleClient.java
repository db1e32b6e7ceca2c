/*
 * Sends one file to an IPP printer and follows the job until it ends, reporting progress to the
 * spooler's feedback handler. print builds a fresh IppClient and starts a WatchStopFlag thread
 * that interrupts the calling thread when the command is stopped. It then submits the file and
 * polls job attributes at a fixed interval. Each poll compares the job with the last seen state,
 * reasons and impression count, and calls this object's own listener methods, which turn IPP
 * states into printed, aborted and page updates. A stop during polling cancels the job on the
 * printer, and polling then continues until the job terminates.
 */
package de.welreren.spooler.ipp.variant;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;
import com.lh.spooler.printer2.RuntimeControllerInt;

import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppJobEventListener;
import de.welreren.spooler.ipp.core.IppResponse;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppPrinterDriverSingleClient implements PrinterDriverInt, IppJobEventListener {
    private static Logger LOGGER = LoggerFactory.getLogger(IppPrinterDriverSingleClient.class);

    private URI printerUri = null;
    /**
     * timeout and connectTimeout are copied into each new client by setupIppClient, so a change
     * takes effect from the next print on.
     */
    private int timeout = 30000;
    private int connectTimeout = 5000;
    /**
     * Pause between polls in monitorJob, in milliseconds, as it is passed to Thread.sleep.
     */
    private long jobMonitorSleep = 500;

    private IppClient ippClient = null;
    private Thread watchStopFlagThread = null;

    // TODO: better do not attach them to the driver, but instead pass them around as method attributes
    private PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = null; // TODO: better pass around as method argument
    private JobLocator jobLocator = null; // TODO: better pass around as method argument

    // TODO: better do not attach them to the driver
    protected IppJob ippJob = null;
    /**
     * -1 is below every IPP job state, so the first successful poll always counts as a state
     * change; the null reasons and impression count likewise make the first reported values count
     * as changes.
     */
    protected int lastJobState = -1;
    protected List<String> lastJobStateReasons = null;
    protected Integer lastJobImpression = null;

    public IppPrinterDriverSingleClient() {
    }

    public IppPrinterDriverSingleClient(URI printerUri) {
        this();
        setPrinterUri(printerUri);
    }

    public void setPrinterUri(URI printerUri) {
        this.printerUri = printerUri;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setJobMonitorSleep(long jobMonitorSleep) {
        this.jobMonitorSleep = jobMonitorSleep;
    }

    protected void setupIppClient() {
        // A new client is made for every print; the one from the previous print was closed at its
        // end.
        ippClient = IppClient.createIppClient(printerUri, new IppConfig());
        ippClient.setTimeout(this.timeout);
        ippClient.setConnectTimeout(this.connectTimeout);
    }

    protected void startWatchDog(RuntimeControllerInt runtimeController) {
        LOGGER.info("start WatchDog");
        // Thread.currentThread() is the thread running print, so the watchdog's interrupt lands in
        // this thread, for example in the Thread.sleep of monitorJob, and surfaces there as
        // InterruptedException.
        watchStopFlagThread = new Thread(new WatchStopFlag(runtimeController, Thread.currentThread()), "watch-stop-flag");
        watchStopFlagThread.start();
    }

    protected void stopWatchDog() {
        LOGGER.info("stop WatchDog");
        // The watchdog is sleeping in its 10 ms poll or its 1 s wait, so this interrupt ends its
        // run method; startWatchDog must have run first or the field is null.
        watchStopFlagThread.interrupt();
    }

    /**
     * Synchronized because the per-job fields are instance state, so a second print on the same
     * driver waits until the first has closed its client. printJobCommand also serves as the
     * RuntimeControllerInt that the watchdog polls.
     */
    @Override
    public synchronized void print(PrintJobCommand printJobCommand, PrinterDriverFeedbackHandlerInt aPrinterDriverFeedbackHandler) throws Exception {
        LOGGER.info("print " + printJobCommand);
        printerDriverFeedbackHandler = aPrinterDriverFeedbackHandler;
        jobLocator = printJobCommand.getJobLocator();
        // Reset so that change detection in getJobAttributes starts over for this job.
        lastJobState = -1;
        lastJobStateReasons = null;
        lastJobImpression = null;

        setupIppClient();
        startWatchDog(printJobCommand);

        try {
            submitFile(printJobCommand);
            LOGGER.info("file submitted");
            // ippJob is null when the printer answered with a non-OK status; submitFile has
            // already reported a delivery problem then, and monitoring is skipped.
            if (ippJob != null) {
                printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator, "file submitted: job-id=" + ippJob.getJobId());
            }
        } catch (Exception e) {
            // For example, an InterruptedException yields "JobFailed: submitFile to <uri>
            // interrupted by user: <message>". The watchdog and client are shut down here because
            // this early return does not pass through the finally below.
            String message = String.format("JobFailed: submitFile to %s %s: %s", printerUri, e instanceof InterruptedException ? "interrupted by user" : "failed" , e.getMessage());
            LOGGER.error(message, e);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobFailed(jobLocator);
            stopWatchDog();
            ippClient.close();
            return;
        }

        try {
            if (ippJob != null) {
                boolean jobCanceled = false;
                try {
                    if (ippJob.isCompleted()) {
                        // should never get here, as the job was only just submitted
                        LOGGER.warn("looks like a fake 'job-completed' (expected 'pending' or 'processing')");
                    } else {
                        monitorJob();
                    }
                } catch (InterruptedException i) {
                    LOGGER.info("PrintJobCommand isStopped > cancel job");
                    // If the cancel succeeds, monitoring resumes so that the final canceled or
                    // aborted state still reaches the handler through jobStateChanged or
                    // jobStateReasonsChanged; if it fails, print ends without a final state being
                    // set here.
                    jobCanceled = cancelPrintJob();
                    if (!jobCanceled) {
                        // TODO: check for state change TERMINATED?
                        LOGGER.error("failed to cancel job");
                    } else {
                        // This second monitorJob runs outside the try, so a further interrupt or
                        // failure here propagates from print. In that case the watchdog and client are
                        // still stopped by the finally block.
                        monitorJob();
                    }
                }
            }
        } finally {
            LOGGER.info("printing finished");
            stopWatchDog();
            ippClient.close();
        }
    }

    protected void submitFile(PrintJobCommand printJobCommand) throws Exception {
        LOGGER.info("submitFile " + printJobCommand);

        File file = printJobCommand.getDataFile();
        // The string form of the job locator becomes the IPP job name.
        String jobName = printJobCommand.getJobLocator().toString();

        String feedbackMessage;
        LOGGER.info("submit data file to printer");
        IppResponse ippResponse = ippClient.printJobOperation(file, jobName);
        LOGGER.info("ippResponse: " + ippResponse);
        if (ippResponse.isSuccessfulOk()) {
            // Built from the print-job response, which carries the job id used by every later poll
            // and by the cancel.
            ippJob = new IppJob(ippResponse);
            LOGGER.info("IppJob " + ippJob);
            feedbackMessage = "job" + ippJob;
            LOGGER.info(feedbackMessage);
        } else {
            // A null ippJob tells print to skip monitoring; the failure is reported as a delivery
            // problem rather than a failed job.
            ippJob = null;
            String message = "ipp request/printJobOperation failed: " + ippResponse;
            LOGGER.error(message);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobDeliveryProblem(jobLocator);
        }
    }

    protected boolean cancelPrintJob() throws Exception {
        boolean jobCanceled;
        LOGGER.info("cancelPrintJob " + ippJob.getJobId());
        // Uses the id of the current ippJob, so it can only run after a successful submitFile.
        IppResponse ippResponse = ippClient.cancelJobOperation(ippJob.getJobId());
        LOGGER.info("ippResponse: " + ippResponse);
        jobCanceled = ippResponse.isSuccessfulOk();
        String cancelMessage = jobCanceled ? "job canceled" : "failed to cancel job: " + ippResponse.toString();
        LOGGER.info(cancelMessage);
        addJobHistoryMessage(cancelMessage);
        return jobCanceled;
    }

    protected void monitorJob() throws Exception {
        boolean printJobCompleted = false;

        LOGGER.info("monitor job " + ippJob);
        // Only a terminated job ends the loop; the flag and the labelled break leave it right
        // after that check, before the sleep.
        checkJob: while (!printJobCompleted) {
            try {
                getJobAttributes();
                if (ippJob.isTerminated()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("job %d is terminated", ippJob.getJobId()));
                    }
                    printJobCompleted = true;
                    break checkJob;
                }
            } catch (SocketTimeoutException t) {
                // reconnect and keep polling
                LOGGER.warn(t.getClass().getName() + ": " + t.getMessage());
                LOGGER.warn("closing socket and reconnect");
                ippClient.close();
                ippClient.connect(true);
            }
            // A watchdog interrupt during this sleep throws InterruptedException out of monitorJob
            // and back into print.
            Thread.sleep(jobMonitorSleep);
        }
        LOGGER.info("finished monitoring job " + ippJob.getJobId());
    }

    protected void getJobAttributes() throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getJobAttributes");
        }
        IppResponse ippResponse = ippClient.getJobAttributesOperation(ippJob.getJobId(), IppJob.ATTRIBUTE_NAMES);
        if (ippResponse.isSuccessfulOk()) {
            ippJob.updateAttributes(ippResponse);
            if (ippJob.getJobImpressionsCompleted() != null) {
                // Fires only when the count differs from the last one seen; comparing against the
                // initial null means the first reported count, such as 0, always fires.
                if (!ippJob.getJobImpressionsCompleted().equals(lastJobImpression)) {
                    lastJobImpression = ippJob.getJobImpressionsCompleted();
                    jobImpressionsCompletedChanged(ippJob);
                }
            }
            // Reasons are compared only when the state is unchanged; on a state change the new
            // reasons are stored without calling jobStateReasonsChanged. For example, processing
            // changing to canceled with processing-to-stop-point calls jobStateChanged, and a
            // later poll that is still canceled but without that reason calls
            // jobStateReasonsChanged.
            if (lastJobState != ippJob.getJobState()) {
                lastJobState = ippJob.getJobState();
                lastJobStateReasons = ippJob.getJobStateReasons();
                LOGGER.info(ippJob.toString());
                jobStateChanged(ippJob);
            } else if (ippJob.getJobStateReasons() != null && !ippJob.getJobStateReasons().equals(lastJobStateReasons)) {
                lastJobStateReasons = ippJob.getJobStateReasons();
                jobStateReasonsChanged(ippJob);
            }
        } else {
            // Not a SocketTimeoutException, so monitorJob does not catch it; it ends monitoring
            // and leaves print after the finally block.
            throw new RuntimeException("ipp request failed: " + ippResponse);
        }
    }

    protected void addJobHistoryMessage(String message) {
        try {
            // Checked exceptions from the handler are rethrown unchecked, so callers without a
            // throws clause, such as the listener methods, can use this method.
            printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator, message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


// ------------------------------------------------------------------------------
//
// ---- IppJobEventListener -----------------------------------------------------
//
// ------------------------------------------------------------------------------

    /***
     * Event listener method.
     *
     * @param ippJob the job whose state changed
     */
    @Override
    public void jobStateChanged(IppJob ippJob) {
        LOGGER.info("jobStateChanged " + ippJob);
        addJobHistoryMessage("jobStateChanged " + ippJob);
        // we need to handle the isCompleted() which signals a regular end
        // if isAborted() or isCanceled() we might need to set operation-failure-reason as well
        if (ippJob.isCompleted()) {
            // Handler exceptions are rethrown unchecked; when raised during getJobAttributes they
            // end monitorJob and print.
            try {
                printerDriverFeedbackHandler.setJobPrinted(jobLocator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (ippJob.isAborted() || ippJob.isCanceled()) {
            try {
                // A canceled state that still shows 'processing-to-stop-point' is not final yet.
                // jobStateReasonsChanged sets aborted once that reason goes away. An aborted job
                // counts as terminated, so monitoring ends now and it is reported at once.
                if (ippJob.isAborted() || !ippJob.isProcessingToStopPoint()) {
                    LOGGER.info("regular change to 'canceled' without 'processing-to-stop-point'");
                    printerDriverFeedbackHandler.setJobAborted(jobLocator);
                } else {
                    LOGGER.warn("irregular change to 'canceled' WITH 'processing-to-stop-point'");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /***
     * Event listener method.
     *
     * @param ippJob the job whose completed impressions changed
     */
    @Override
    public void jobImpressionsCompletedChanged(IppJob ippJob) {
        LOGGER.info("jobImpressionsCompletedChanged " + ippJob.getJobImpressionsCompleted());
        try {
            // Forwards the IPP impressions count as printed pages; getJobAttributes calls this
            // only when the count has changed.
            printerDriverFeedbackHandler.setPrintedPages(jobLocator, ippJob.getJobImpressionsCompleted());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /***
     * Event listener method.
     *
     * @param ippJob the job whose completed media sheets changed
     */
    @Override
    public void jobMediaSheetsCompletedChanged(IppJob ippJob) {
        LOGGER.info("jobMediaSheetsCompletedChanged " + ippJob.getJobMediaSheetsCompleted());
        try {
            // Forwards the media sheets completed count as printed sheets.
            printerDriverFeedbackHandler.setPrintedSheets(jobLocator, ippJob.getJobMediaSheetsCompleted());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobStateReasonsChanged(IppJob ippJob) {
        addJobHistoryMessage("jobStateReasonsChanged: " + ippJob.getJobStateReasons());

        // Reached only when the state stayed the same between polls, so a job that stayed canceled
        // and only lost processing-to-stop-point gets its final aborted status here.
        if (ippJob.isCanceled() && !ippJob.isProcessingToStopPoint()) {
            // canceled and no longer 'processing-to-stop-point':
            // the state itself did not change, so set a final state here
            // note that we don't want to set the `operation-failure-reason` here yet
            LOGGER.warn("canceled and not 'processing-to-stop-point' anymore");
            try {
                printerDriverFeedbackHandler.setJobAborted(jobLocator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /***
     * Event listener method.
     *
     * @param message
     */
    @Override
    public void jobMonitoringFailed(String message) {
        // Only logs; the job status at the handler is left unchanged.
        LOGGER.error("JobMonitoringFailed: " + message);
    }
}

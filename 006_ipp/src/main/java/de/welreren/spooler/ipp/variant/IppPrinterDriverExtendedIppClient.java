package de.welreren.spooler.ipp.variant;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppJobEventListener;
import de.welreren.spooler.ipp.core.IppJobState;
import de.welreren.spooler.ipp.core.IppResponse;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPP implementation of the PrinterDriverInt interface: submits a print job
 * and monitors it until it terminates.
 */
public class IppPrinterDriverExtendedIppClient extends IppClient
        implements PrinterDriverInt, IppJobEventListener {

    private static Logger LOGGER 
            = LoggerFactory.getLogger(IppPrinterDriverExtendedIppClient.class);

    /*
     * how long to sleep between get-job-attributes polls
     */
    private long jobMonitorSleep = 5_000;

    /*
     * variables set by print() call
     */
    private PrintJobCommand printJobCommand = null;

    private PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = null;

    private JobLocator jobLocator = null;

    /*
     * current/last job attributes
     */
    protected IppJob ippJob = null;

    /**
     * -1 means no state has been seen yet, so the first successful poll always fires
     * jobStateChanged.
     */
    protected int lastJobState = -1;

    protected List<String> lastJobStateReasons = null;

    protected Integer lastJobImpression = null; // Printer completed impression

    protected Integer lastJobMediaSheets = null; // Media used

    /**
     * create the client with an IPP printer-uri.
     *
     * @param printerUri
     */
    public IppPrinterDriverExtendedIppClient(URI printerUri) {
        super(printerUri, new IppConfig());
    }

    public void setJobMonitorSleep(long jobMonitorSleep){
        this.jobMonitorSleep = jobMonitorSleep;
    }
    
    /**
     * The outcome is reported only through the feedback handler, never by exception from
     * submission. The connection is closed on every path that returns.
     */
    @Override
    public void print(PrintJobCommand printJobCommand, PrinterDriverFeedbackHandlerInt aPrinterDriverFeedbackHandler)
            throws Exception {
        LOGGER.info("print " + printJobCommand);

        this.printJobCommand = printJobCommand;
        this.printerDriverFeedbackHandler = aPrinterDriverFeedbackHandler;
        jobLocator = printJobCommand.getJobLocator();
        lastJobState = -1;
        lastJobStateReasons = null;
        lastJobImpression = null;
        lastJobMediaSheets = null;

        try {
            // submit the file to printer
            File file = printJobCommand.getDataFile();
            String jobName = printJobCommand.getJobLocator().toString();

            LOGGER.info("submit file to printer");
            IppResponse ippResponse = printJobOperation(file, jobName);
            
            LOGGER.info("print-response: " + ippResponse);
            // A non-OK submission response is reported as a delivery problem and the job is not
            // monitored.
            if(!ippResponse.isSuccessfulOk()) {
                ippJob = null;
                String message = "ipp request/printJobOperation failed: " 
                            + ippResponse;
                LOGGER.error(message);
                addJobHistoryMessage(message);

                printerDriverFeedbackHandler.setJobDeliveryProblem(jobLocator);
                
                // close the connection to the printer (if still in 
                // use - kept alive)
                close();
                
                return;
            }

            // job has been submitted
            ippJob = new IppJob(ippResponse);
            LOGGER.info("job: " + ippJob);
            LOGGER.info("file submitted");

            printerDriverFeedbackHandler.addJobHistoryMessage(
                    jobLocator, 
                    "file submitted: job-id=" + ippJob.getJobId());

            if (ippJob.isCompleted()) {
                // unreal use-case
                LOGGER.info("[IPPSPEC] looks like a fake 'job-completed' "
                        + "(expected 'pending' or 'processing')");
                addJobHistoryMessage(ippJob.toString());
                printerDriverFeedbackHandler.setJobDelivered(jobLocator);
                
                close(); // close the connection to the printer (if still in 
                         // use - kept alive)
                return;
            }
        } catch (Exception e) {
            // data submission has failed
            String message = String
                    .format("JobDeliveryProblem: submitFile to %s failed: %s",
                            printerUri, e.getMessage());
            // Any exception during submission is reported as a delivery problem and monitoring is
            // skipped.
            LOGGER.error(message, e);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobDeliveryProblem(jobLocator);

            close(); // close the connection to the printer (if still in 
                     // use - kept alive)
            return;
        }

        // let the print-job be monitored
        try {
            // A monitoring failure is still reported as delivered, because by then the file has
            // been submitted.
            monitorJob();
            
        } catch (Throwable t) {
            String message = "failed to monitor job #" + ippJob.getJobId()
                    + " " + t;
            LOGGER.error(message, t);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobDelivered(jobLocator);
        }

        LOGGER.info("printing finished");
        
        // close the connection to the printer (if still in use - kept alive)
        close();
        return;
    }

    /**
     * monitor the job until it is terminated.
     *
     * @throws Exception
     */
    protected void monitorJob() throws Exception {
        int loops = 0;
        LOGGER.info("monitor " + ippJob);

        // The retry budget covers the whole monitoring run and is not reset after a successful
        // poll. The fifth timeout is rethrown.
        int retries = 5;

        // Cancel-Job is sent at most once. Polling continues until the printer reports a
        // terminated state.
        boolean cancelJobOperationExecuted = false;

        while (true) {
            // sending a number of requests in this loop, reconnecting 
            // timed-out socket whenever neccessary
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("monitoring loop #" + (++loops));
                }
                getJobAttributes();
                // check for termination
                if (ippJob.isTerminated()) {
                    LOGGER.info(String.format("job #%d terminated",
                            ippJob.getJobId()));
                    return;
                }

                // The stop request is checked only after the termination check, so a job that has
                // already terminated is never canceled.
                if (printJobCommand.isStopped() && 
                        !cancelJobOperationExecuted) {
                    LOGGER.info("PrintJobCommand isStopped");

                    // Job still printing, but we want to cancel it - execute
                    // Cancel-Job-Operation only once, do not retry
                    LOGGER.info("cancel job #" + ippJob.getJobId());
                    IppResponse ippResponse 
                            = cancelJobOperation(ippJob.getJobId());
                    // handle response
                    cancelJobOperationExecuted = true;
                    LOGGER.info("cancel-response: " + ippResponse);
                    String cancelMessage;
                    if(ippResponse.isSuccessfulOk()) {
                        cancelMessage = "job canceled";
                    } else {
                        cancelMessage = "failed to cancel job: " 
                                + ippResponse.toString();
                    }
                    LOGGER.info(cancelMessage);
                    addJobHistoryMessage(cancelMessage);
                }
            } catch (SocketTimeoutException e) {
                // reconnect on time-out, give up after some retries
                if (--retries <= 0) {
                    throw e;
                }
                LOGGER.warn(e.getClass().getName() + ": " + e.getMessage());
                LOGGER.warn("closing socket and reconnect");
                // After reconnecting, the loop waits twice the interval plus the regular sleep.
                // With the default 5000 ms that is 15000 ms before the next poll.
                close();
                connect(true);
                Thread.sleep(jobMonitorSleep * 2);
            }
            // wait some milliseconds before polling the job again
            Thread.sleep(jobMonitorSleep);
        }
    }

    /**
     * load all job attributes and call events of job monitor
     *
     * @throws Exception
     */
    protected void getJobAttributes() throws Exception {
        IppResponse ippResponse = getJobAttributesOperation(ippJob.getJobId(),
                IppJob.ATTRIBUTE_NAMES);
        if (ippResponse.isSuccessfulOk()) {
            // response is OK
            ippJob.updateAttributes(ippResponse);
        } else if (ippResponse.getStatusCode() == 1030) {
            /*
             * client-error-not-found: a canceled job may already have been
             * removed from the printer's queue.
             */
            if (lastJobState != IppJobState.CANCELED.getCode()) {
                throw new RuntimeException("client-error-not-found: "
                        + "last state = " + lastJobState);
            }

            /*
             * The last response may be interesting to update the internal 
             * job state.
             */
            LOGGER.warn(String.format("job #%d's last state "
                    + "was canceled. probably the job was completely removed "
                    + "from queue.",ippJob.getJobId()));
            ippJob.updateAttributes(ippResponse);
        } else {
            throw new RuntimeException("ipp request failed: " + ippResponse);
        }

        // fire change events for job attributes
        if ((ippJob.getJobImpressionsCompleted() != null)
                && (!ippJob.getJobImpressionsCompleted().equals(
                        lastJobImpression))) {
            lastJobImpression = ippJob.getJobImpressionsCompleted();
            jobImpressionsCompletedChanged(ippJob);
        }
        if ((ippJob.getJobMediaSheetsCompleted() != null)
                && (!ippJob.getJobMediaSheetsCompleted().equals(
                        lastJobMediaSheets))) {
            lastJobMediaSheets = ippJob.getJobMediaSheetsCompleted();
            jobMediaSheetsCompletedChanged(ippJob);
        }

        // A state change takes precedence. The reasons are recorded along with it, so no separate
        // reasons event fires in the same poll.
        if (lastJobState != ippJob.getJobState()) {
            lastJobState = ippJob.getJobState();
            lastJobStateReasons = ippJob.getJobStateReasons();
            jobStateChanged(ippJob);
        } else if ((ippJob.getJobStateReasons() != null)
                && (!ippJob.getJobStateReasons().equals(lastJobStateReasons))) {
            lastJobStateReasons = ippJob.getJobStateReasons();
            jobStateReasonsChanged(ippJob);
        }
    }

    /**
     * short-hand for printerDriverFeedbackHandler.addJobHistoryMessage()
     *
     * @param message
     */
    protected void addJobHistoryMessage(String message) {
        // Checked handler exceptions are wrapped, so this can be called from listener methods that
        // declare none.
        try {
            printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator,
                    message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void checkIfCopyMethodShouldStop() throws Exception {
        // Called while the job data is being copied. Closing the socket and throwing aborts the
        // transfer.
        if (printJobCommand.isStopped()) {
            LOGGER.warn("copying stream stopped -> close socket");
            close(); // close the connection to the printer
            throw new RuntimeException("copying stream stopped");
        }
    }

    // impl. IppJobEventListener

    @Override
    public void jobStateChanged(IppJob ippJob) {
        LOGGER.info("jobStateChanged: " + ippJob);
        addJobHistoryMessage("jobStateChanged: " + ippJob);

        // A completed job is reported as printed.
        if (ippJob.isCompleted()) {
            try {
                printerDriverFeedbackHandler.setJobPrinted(jobLocator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

        if (ippJob.isAborted() || ippJob.isCanceled()) {
            try {
                // While a canceled job is still processing-to-stop-point, the abort is reported
                // later by jobStateReasonsChanged, once that reason disappears. An aborted job
                // counts as terminated, so monitoring ends now and it is reported at once.
                if (ippJob.isAborted() || !ippJob.isProcessingToStopPoint()) {
                    LOGGER.info("regular change to 'canceled' without "
                            + "'processing-to-stop-point'");
                    printerDriverFeedbackHandler.setJobAborted(jobLocator);
                } else {
                    LOGGER.info("irregular change to 'canceled' "
                            + "WITH 'processing-to-stop-point'");
                    // nothing (to do)
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }

    }

    @Override
    public void jobImpressionsCompletedChanged(IppJob ippJob) {
        LOGGER.info("jobImpressionsCompletedChanged: "
                + ippJob.getJobImpressionsCompleted());
        try {
            printerDriverFeedbackHandler.setPrintedPages(jobLocator,
                    ippJob.getJobImpressionsCompleted());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobMediaSheetsCompletedChanged(IppJob ippJob) {
        LOGGER.info("jobMediaSheetsCompletedChanged: "
                + ippJob.getJobMediaSheetsCompleted());
        try {
            printerDriverFeedbackHandler.setPrintedSheets(jobLocator,
                    ippJob.getJobMediaSheetsCompleted());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobStateReasonsChanged(IppJob ippJob) {
        addJobHistoryMessage("jobStateReasonsChanged: "
                + ippJob.getJobStateReasons());

        // Counterpart of jobStateChanged: reports the abort once a canceled job no longer shows
        // processing-to-stop-point.
        if ((ippJob.isCanceled()) && !ippJob.isProcessingToStopPoint()) {
            // canceled job has left 'processing-to-stop-point'
            LOGGER.warn(ippJob.toString());
            LOGGER.warn("canceled and not 'processing-to-stop-point' anymore");
            try {
                printerDriverFeedbackHandler.setJobAborted(jobLocator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
    }

    @Override
    public void jobMonitoringFailed(String message) {
        // Only logs. The handler is not notified.
        LOGGER.error("JobMonitoringFailed: " + message);
    }
}

/*
 * Sends one print file to an IPP printer and then follows the printer-side job until it ends,
 * reporting progress to a feedback handler. In print(), submitFile() runs the IPP print request,
 * by default on its own worker thread so that a write that never returns can be abandoned, while a
 * WatchStopFlag thread runs alongside it. The returned IppJob is then polled while an
 * IppJobStateMonitor updates it and calls back the listener methods, which forward state, page and
 * sheet counts to the handler. The handler, job locator and waitForJobTermination are shared
 * between the print() thread and those callbacks, so print() must set them before submitting.
 */
package de.welreren.spooler.ipp.variant;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppJobEventListener;
import de.welreren.spooler.ipp.core.IppJobStateMonitor;
import de.welreren.spooler.ipp.core.IppResponse;

import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrinterDriverInt Implementierung für IPP und Job-Monitoring.
 * 
 */
public class IppPrinterDriverMultiClient implements PrinterDriverInt, IppJobEventListener {
    private static Logger LOGGER = LoggerFactory.getLogger(IppPrinterDriverMultiClient.class);

    /**
     * When true, the print request runs on a separate thread so the caller can give up on a write
     * that never returns; when false it runs on the caller's thread. Being protected and
     * non-final, subclasses can switch it.
     */
    protected boolean USE_RUNNABLE_PRINT_JOB_OPERATION = true;
    private URI printerUri = null;
    /**
     * Both timeouts are applied only to the client created in submitFile(); the cancel client in
     * cancelPrintJob() keeps its defaults.
     */
    private int timeout = 5000;
    private int connectTimeout = 400;
    private long jobMonitorSleep = 100; // millisecs
    /**
     * Window after a successful cancel in which print() keeps waiting for a terminated state;
     * there is no setter.
     */
    private long secondsToWaitForCanceledState = 120;
    /**
     * Set anew by every print() call and read by the listener callbacks, so callbacks only have a
     * handler once print() has started.
     */
    private PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = null;
    private JobLocator jobLocator = null;
    /**
     * Decides whether print() enters its wait loop; jobMonitoringFailed() clears it to end that
     * loop from the monitor side.
     */
    private boolean waitForJobTermination;

    public IppPrinterDriverMultiClient() {
    }

    public IppPrinterDriverMultiClient(final URI printerUri) {
        this.printerUri = printerUri;
    }

    public void setPrinterUri(final URI printerUri) {
        this.printerUri = printerUri;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setJobMonitorSleep(final long jobMonitorSleep) {
        this.jobMonitorSleep = jobMonitorSleep;
    }

    /**
     * übertrage angegebene Datei mittels IPP-printJob() zum Drucker. Kann hängen, falls blocking-write.
     * 
     * @param printJobCommand
     * @return IppJob mit jobId vom Drucker
     */
    protected IppJob submitFile(final PrintJobCommand printJobCommand) throws Exception {
        LOGGER.info("submitFile " + printJobCommand);
        // The watcher is handed the calling thread, which is the one that waits in
        // waitUntilOperationFinished() below; it is interrupted once a response or an exception
        // has come back.
        final Thread watchStopFlagThread = new Thread(new WatchStopFlag(printJobCommand, Thread.currentThread()), "watch-stop-flag");
        watchStopFlagThread.start();
        // A fresh client per submission; on the threaded path it is closed at the socket-close
        // step or after the result is read.
        IppClient printIppClient = IppClient.createIppClient(printerUri, new IppConfig());
        printIppClient.setConnectTimeout(connectTimeout);
        printIppClient.setTimeout(timeout);

        final File file = printJobCommand.getDataFile();
        final String jobName = printJobCommand.getJobLocator().toString();
        IppResponse ippResponse;
        LOGGER.info("submit data file to printer");
        if (USE_RUNNABLE_PRINT_JOB_OPERATION) {
            final RunnablePrintJobOperation runnablePrintJobOperation = new RunnablePrintJobOperation(printIppClient, file, jobName);
            final Thread printJobThread = new Thread(runnablePrintJobOperation, "print-job-operation");
            printJobThread.start();
            LOGGER.info("printJobThread started");
            // jetzt sollen wir aufs Ergebnis warten
            try {
                // Blocks until the worker thread has a result; an InterruptedException here means
                // the waiting thread was interrupted, and the worker must then be stopped before
                // returning.
                runnablePrintJobOperation.waitUntilOperationFinished();
            } catch (InterruptedException i) {
                // Thread.interrupt() bei einem blocking-write bringt leider nichts ...
                LOGGER.info("waitUntilOperationFinished interrupted > trying to interrupt printJobThread " + printJobThread.getName());
                printJobThread.interrupt();
                // Pre-decrement allows at most 239 sleeps of 250 ms, about 59.75 s, which matches
                // the one-minute limit.
                int attempt = 240; // max 1min
                while (printJobThread.isAlive() && --attempt > 0) {
                    LOGGER.warn("printThread still alive");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ioe) {
                        LOGGER.warn("sleep 250 interrupted");
                    }
                }
                if (printJobThread.isAlive()) {
                    // blocking-write ignoriert interrupt, nur socket.close() unterbricht socket-write
                    LOGGER.error("printJobThread didn't interrupt > trying to close socket");
                    LOGGER.warn("interrupt blocking socket write by Socket.close(): SocketException should be thrown");
                    printIppClient.close(); // interrupt blocking write
                    // falls das auch nichts hilft gibt es mindestens einen permanenten Thread
                    Thread.sleep(1000);
                    if (printJobThread.isAlive()) {
                        throw new Exception("printJobThread still alive: we have a zombie-thread (remote printer not reading stream?)");
                    }
                    throw new Exception("failed to write data stream: remote printer doesn't read?");
                }
                // printJobThread ist beendet: Ergebnis prüfen
                final Object printJobOperationResult = runnablePrintJobOperation.getResult();
                if (printJobOperationResult == null) {
                    // printThread.interrupt() hat wohl doch geholfen ...
                    LOGGER.error("runnablePrintJobOperation did not finish");
                    throw i;
                }
                if (!(printJobOperationResult instanceof IppResponse)) {
                    LOGGER.error("runnablePrintJobOperation failed: " + printJobOperationResult);
                    // Exception aus dem Thread zu uns umsetzen
                    if (printJobOperationResult instanceof Exception) {
                        throw (Exception) printJobOperationResult;
                    }
                    throw i;
                }
                LOGGER.info("runnablePrintJobOperation ipp-response: " + printJobOperationResult);
            }
            // printJobOperationThread ist normal-termiert, sonst wäre Exception geworfen worden
            LOGGER.info("printJobThread finished > check result");
            // Reached both after a normal finish and after a recovered interrupt; the client is
            // closed before the result is inspected.
            final Object result = runnablePrintJobOperation.getResult();
            printIppClient.close();
            if (result instanceof Exception) {
                watchStopFlagThread.interrupt();
                throw (Exception) result;
            }
            ippResponse = (IppResponse) result;
        } else {
            LOGGER.warn("RUNNABLE_PRINT_JOB_OPERATION disabled");
            LOGGER.warn("a blocking socket.write() will create never-ending zombie-thread");
            // Thread.interrupt ist witzlos, socket-write wird nicht unterbrochen
            ippResponse = printIppClient.printJobOperation(file, jobName);
        }
        LOGGER.info("ippResponse: " + ippResponse);
        watchStopFlagThread.interrupt();
        IppJob ippJob = null;
        // Only a successful-ok response produces an IppJob; otherwise a delivery problem is
        // reported and null is returned, which print() treats as finished without marking the job
        // failed.
        if (ippResponse.isSuccessfulOk()) {
            ippJob = new IppJob(ippResponse);
            LOGGER.info("IppJob " + ippJob);
            final int jobId = ippJob.getJobId();
            LOGGER.info("job submitted: job-id=" + jobId);
        } else {
            final String message = "ipp request/printJobOperation failed: " + ippResponse;
            LOGGER.error(message);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobDeliveryProblem(jobLocator);
        }
        return ippJob;
    }

    /**
     * Uses a separate client built with default settings and closes it in the finally block; the
     * result is whether the printer answered successful-ok, and the outcome is also written to the
     * job history.
     */
    protected boolean cancelPrintJob(final IppJob ippJob) throws Exception {
        LOGGER.info("cancelPrintJob " + ippJob.getJobId());
        final IppClient ippCancelClient = IppClient.createIppClient(printerUri, new IppConfig());
        try {
            final IppResponse ippResponse = ippCancelClient.cancelJobOperation(ippJob.getJobId());
            LOGGER.info("ipp response: " + ippResponse);
            final String cancelMessage = ippResponse.isSuccessfulOk() ? "job canceled" : "failed to cancel job: " + ippResponse.toString();
            LOGGER.info(cancelMessage);
            addJobHistoryMessage(cancelMessage);
            return ippResponse.isSuccessfulOk();
        } finally {
            if (ippCancelClient != null) {
                ippCancelClient.close();
            }
        }
    }

    /**
     * Submits, optionally cancels at once, then waits until the job terminates, a cancel times
     * out, monitoring dies or a non-stop interrupt arrives. Being synchronized, one driver
     * instance handles one job at a time, which keeps the shared handler and locator fields
     * consistent with the running job.
     */
    @Override
    public synchronized void print(final PrintJobCommand printJobCommand, final PrinterDriverFeedbackHandlerInt aPrinterDriverFeedbackHandler)
            throws Exception {
        LOGGER.info("print " + printJobCommand);
        // Must be set before submitFile(), whose failure branch and the monitor callbacks both
        // report through these fields.
        printerDriverFeedbackHandler = aPrinterDriverFeedbackHandler;
        jobLocator = printJobCommand.getJobLocator();
        IppJob ippJob = null;
        try {
            ippJob = submitFile(printJobCommand);
            // Null means the printer rejected the request; submitFile() has already reported the
            // delivery problem.
            if (ippJob == null) {
                return;
            }

            LOGGER.info("file submitted");
            printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator, "file submitted: " + ippJob);
        } catch (final Exception e) {
            final String message = String.format("JobFailed: submitFile to %s %s: %s", printerUri,
                    e instanceof InterruptedException ? "interrupted by user" : "failed", e.toString());
            LOGGER.error(message, e);
            addJobHistoryMessage(message);
            printerDriverFeedbackHandler.setJobFailed(jobLocator);
            return;
        }
        boolean ippJobCanceled = false;
        long cancelTime = -1;
        // job könnte bereits fertig sein
        if (ippJob.isCompleted()) {
            LOGGER.warn("looks like a fake 'job-completed' (expected 'processing')");
        } else if (printJobCommand.isStopped()) {
            LOGGER.info("trying to cancel job right after submission");

            ippJobCanceled = cancelPrintJob(ippJob);
            if (ippJobCanceled) {
                LOGGER.info("job canceled right after submission");

                cancelTime = System.currentTimeMillis();
            } else {
                LOGGER.error("couldn't cancel job");
            }
        }

        // The monitor receives this driver as its listener; print() then only polls ippJob and the
        // monitor's liveness.
        final IppJobStateMonitor ippJobStateMonitor = new IppJobStateMonitor(printerUri, this);
        ippJobStateMonitor.setSleepInterval(jobMonitorSleep);
        ippJobStateMonitor.monitor(ippJob, true);
        if (ippJob.isTerminated()) {
            LOGGER.info("job has terminated really fast: " + ippJob.toString());
            waitForJobTermination = false;
            if (ippJob.isCompleted() && printJobCommand.isStopped()) {
                LOGGER.warn("failed to stop job in time");
            }
        } else {
            LOGGER.info("wait for job-terminated state");
            waitForJobTermination = true;
        }

        // Polls every 250 ms. The loop ends on a terminated job, a refused cancel, a dead monitor,
        // a cancel that runs out of time, a cleared waitForJobTermination, or an interrupt without
        // the stop flag.
        while (this.waitForJobTermination) {
            // ippJobCanceled makes sure the cancel request is sent at most once per job.
            if (printJobCommand.isStopped() && !ippJobCanceled) {
                LOGGER.info("printJobCommand is stopped");
                if (ippJob.isCompleted()) {
                    LOGGER.warn(String.format("too late: job-%d printed completly > won't try to cancel", ippJob.getJobId()));
                } else {
                    ippJobCanceled = cancelPrintJob(ippJob);
                    // The printer refused the cancel, so monitoring is stopped and waiting ends.
                    if (!ippJobCanceled) {
                        stopJobMonitoring(ippJobStateMonitor);
                        break;
                    }
                    if (!ippJobStateMonitor.isAlive()) {
                        LOGGER.warn("no active jobmonitoring, last " + ippJob.getIppJobState());
                        break;
                    }
                    // Starts the window checked by expiredSeconds() further down.
                    cancelTime = System.currentTimeMillis();
                    LOGGER.info(String.format("expecting canceled-state within %ds", this.secondsToWaitForCanceledState));
                }
            }

            if (ippJob.isTerminated()) {
                LOGGER.info("print job terminated");
                if (!ippJob.isCompleted()) {
                    // muss nicht failed sein: könnte von Bediener abgebrochen sein
                    LOGGER.info("print job not completed: " + ippJob.getJobStateReasons());
                }
                break;
            }
            if (ippJobCanceled) {
                // Example: with a 120 s window, 120.9 s elapsed truncates to 120, which is not
                // greater, so the timeout first fires at 121 s; the monitor is then stopped and
                // the liveness check below ends the loop.
                if (expiredSeconds(cancelTime, this.secondsToWaitForCanceledState)) {
                    final String message = String.format("terminated-state not reached within %ds > stop waiting",
                            this.secondsToWaitForCanceledState);
                    LOGGER.warn(message);
                    addJobHistoryMessage(message);
                    stopJobMonitoring(ippJobStateMonitor);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("waiting for canceled-state");
                    }
                }
            }
            if (ippJobStateMonitor != null && !ippJobStateMonitor.isAlive()) {
                LOGGER.warn("no active job monitor > stop waiting");
                break;
            }
            try {
                Thread.sleep(250);
            } catch (final InterruptedException i) {
                LOGGER.info("waiting for job-terminated state interrupted");

                // With the stop flag set, the interrupt continues the loop so that its first step
                // sends the cancel; any other interrupt ends the wait.
                if (printJobCommand.isStopped()) {
                    LOGGER.warn("interrupt() detected after submitFile() finished");
                    continue;
                } else {
                    LOGGER.error("something else than 'isStopped' caused interrupt: " + i.getMessage());
                }
                break;
            }
        }
        // Waits for the monitor thread to end so that its final callbacks can still deliver the
        // last impressions and sheet counts, polling at jobMonitorSleep.
        if (!ippJob.isCompleted()) {
            LOGGER.info("waiting for jobmonitor. trying to get more accurate 'impressions-completed'");
            waiting: while (true) {
                if (ippJobStateMonitor == null) {
                    break waiting;
                }
                if (!ippJobStateMonitor.isAlive()) {
                    break waiting;
                }
                Thread.sleep(this.jobMonitorSleep);
            }
        }
        LOGGER.info("print() done");
    }

    /**
     * Monitoring stoppen und warten, bis der Monitor-Thread beendet ist.
     * 
     * @param ippJobStateMonitor
     * @throws InterruptedException
     */
    protected void stopJobMonitoring(final IppJobStateMonitor ippJobStateMonitor) throws InterruptedException {
        // There is no time limit: the loop waits for as long as the monitor stays alive after the
        // interrupt.
        LOGGER.info("stop/interrupt job monitoring");
        ippJobStateMonitor.interrupt();
        LOGGER.debug("waiting for job monitor to die");
        while (ippJobStateMonitor.isAlive()) {
            Thread.sleep(250);
        }
        LOGGER.debug("job monitor is dead");
    }

    /**
     * Prüfe ob mehr als angegebene Anzahl Sekunden vergangen sind.
     * 
     * @param startTime Startzeit in ms
     * @param seconds Anzahl Sekunden
     * @return true bei expired
     */
    protected boolean expiredSeconds(final long startTime, final long seconds) {
        // Whole seconds are found by truncating division, and expiry needs strictly more than the
        // limit; for example, 5999 ms against 5 s gives 5, so it is not yet expired.
        final long expired = (System.currentTimeMillis() - startTime) / 1000;
        LOGGER.debug(String.format("%ds expired", expired));
        if (expired > seconds) {
            return true;
        }
        return false;
    }

    @Override
    public void jobStateChanged(final IppJob ippJob) {
        LOGGER.info("jobStateChanged " + ippJob);
        addJobHistoryMessage("jobStateChanged " + ippJob);
        // canceled oder voll ausgeliefert?
        if (ippJob.isCompleted()) {
            try {
                printerDriverFeedbackHandler.setJobPrinted(jobLocator);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        } else if (ippJob.isAborted() || ippJob.isCanceled()) {
            try {
                // While 'processing-to-stop-point' is still set on a canceled job, the printer is
                // still stopping. The abort is then reported by jobStateReasonsChanged() once that
                // reason disappears. An aborted job counts as terminated, so monitoring ends now
                // and it is reported at once.
                if (ippJob.isAborted() || !ippJob.isProcessingToStopPoint()) {
                    LOGGER.info("regular change to 'canceled' without 'processing-to-stop-point'");
                    printerDriverFeedbackHandler.setJobAborted(jobLocator);
                } else {
                    LOGGER.warn("irregular change to 'canceled' WITH 'processing-to-stop-point'");
                }
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Protokoll-Hilfe: Fehler werden als RuntimeException weitergereicht.
     * 
     * @param message
     */
    protected void addJobHistoryMessage(final String message) {
        try {
            printerDriverFeedbackHandler.addJobHistoryMessage(jobLocator, message);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobImpressionsCompletedChanged(final IppJob ippJob) {
        LOGGER.info("jobImpressionsCompletedChanged " + ippJob.getJobImpressionsCompleted());
        try {
            printerDriverFeedbackHandler.setPrintedPages(jobLocator, ippJob.getJobImpressionsCompleted());
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobMediaSheetsCompletedChanged(final IppJob ippJob) {
        LOGGER.info("jobMediaSheetsCompletedChanged " + ippJob.getJobMediaSheetsCompleted());
        try {
            printerDriverFeedbackHandler.setPrintedSheets(jobLocator, ippJob.getJobMediaSheetsCompleted());
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void jobStateReasonsChanged(final IppJob ippJob) {
        addJobHistoryMessage("jobStateReasonsChanged: " + ippJob.getJobStateReasons());
        if (ippJob.isCanceled()) {
            if (!ippJob.isProcessingToStopPoint()) {
                LOGGER.warn("canceled and not 'processing-to-stop-point' anymore");
                try {
                    printerDriverFeedbackHandler.setJobAborted(jobLocator);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void jobMonitoringFailed(final String message) {
        LOGGER.error("jobMonitoringFailed: " + message);
        addJobHistoryMessage("jobMonitoringFailed: " + message);
        LOGGER.info("stop waiting for jobtermination");
        waitForJobTermination = false;
    }
}

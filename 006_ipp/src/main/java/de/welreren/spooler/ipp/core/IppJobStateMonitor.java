/*
 * Polls a printer over IPP for one job's attributes until the job terminates, and reports each
 * change to an optional listener. monitor() checks the job and then runs doMonitor, either on the
 * caller's thread or on a new named thread. doMonitor calls getJobAttributes and then sleeps for
 * interval ms, repeating until the job is terminated. getJobAttributes compares each reply with
 * the last-seen values kept in fields and fires the matching callbacks. After failures it retries
 * until secondsToRecoverFromError runs out. The state field is shared with
 * waitUntilJobIsTerminated, which polls it from another thread.
 */
package de.welreren.spooler.ipp.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppJobStateMonitor {

    /**
     * IDLE until doMonitor starts, MONITORING while it loops, ERROR after a failed request until a
     * later request gets a reply, and STOPPED once doMonitor has left its loop by any path.
     */
    enum State { IDLE, MONITORING, STOPPED, ERROR }

    private static Logger LOGGER = LoggerFactory.getLogger(IppJobStateMonitor.class);

    /**
     * milliseconds to wait until next get-job-attributes request
     */
    public long interval = 1000;
    /**
     * Whole seconds that a series of failed requests in getJobAttributes may last before it throws
     * IOException, which ends doMonitor; for example, at the defaults each failed retry is about
     * 4000 ms apart, so roughly 30 retries fit in 120 s.
     */
    public long secondsToRecoverFromError = 120;

    protected IppClient ippClient;
    protected Thread thread;
    protected IppJob ippJob = null;

    /**
     * Last-seen values, starting at -1 or null so that the first successful poll with a real state
     * or counter counts as a change and fires its callback.
     */
    protected int lastJobState = -1;
    protected List<String> lastJobStateReasons = null;
    protected Integer lastJobImpressions = null;
    protected Integer lastJobMediaSheets = null;

    protected IppJobEventListener ippJobEventListener = null;
    protected State state = State.IDLE;
    /**
     * Time in ms at which the current series of failures began; getJobAttributes measures elapsed
     * time against secondsToRecoverFromError from it.
     */
    protected long errorStateStartTime = -1;

    public IppJobStateMonitor(URI printerUri, IppJobEventListener ippJobEventListener) throws IOException {

        LOGGER.info("new IppJobStateMonitor for " + printerUri);

        IppClient.saveIppCommunication |= LOGGER.isDebugEnabled() || true;

        this.ippJobEventListener = ippJobEventListener;
        this.ippClient = IppClient.createIppClient(printerUri, new IppConfig());
    }

    public IppJob getIppJob() {
        return ippJob;
    }

    /**
     * Also scales the retry delay after a failed request, which waits three times this value
     * before doMonitor's own sleep.
     */
    public void setSleepInterval(long interval) {
        LOGGER.info("set sleep interval: " + interval);
        this.interval = interval;
    }

    public void monitor(int jobId, boolean useThread) {
    }

    /**
     * With useThread, returns right after starting a thread named "job-monitor: <id>"; otherwise
     * blocks until monitoring stops. A null job or a job id below 1 is rejected.
     */
    public void monitor(final IppJob monitoredJob, boolean useThread) {

        this.ippJob = monitoredJob;
        if (monitoredJob == null)
            throw new IllegalArgumentException("IppJob to monitor must not be null");
        if (ippJob.jobId < 1)
            throw new IllegalArgumentException("invalid job id: " + ippJob.jobId);

        // Thread.interrupted() clears the caller's interrupt flag while testing it, so a pending
        // interrupt is only logged and does not end the first sleep of inline monitoring.
        if (Thread.interrupted()) {
            LOGGER.warn("thread is interrupted");
        }

        if (useThread) {
            LOGGER.info("use thread");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("thread.run()");
                    doMonitor();
                    LOGGER.info("thread terminated");
                }
            };

            thread = new Thread(runnable, "job-monitor: " + ippJob.getJobId());
            thread.start();

        } else {
            doMonitor();
        }
    }

    /**
     * Only reaches a thread started by monitor(..., true); the interrupt ends the current sleep,
     * doMonitor catches the InterruptedException, and monitoring stops without a listener
     * callback.
     */
    public void interrupt() {
        LOGGER.info("interrupt");
        if (thread != null)
            thread.interrupt();
    }

    public boolean isAlive() {
        if (thread != null && thread.isAlive())
            return true;
        return false;
    }

    public void join() throws InterruptedException {
        if (thread != null)
            thread.join();
    }

    /**
     * Runs the polling loop; every exit path ends by setting STOPPED and closing the client.
     */
    private void doMonitor() {
        int extraIteration = 0;
        LOGGER.info(String.format("start monitoring job %d @ %s", ippJob.getJobId(), ippClient.getPrinterUri()));
        state = State.MONITORING;
        try {
            // One poll per pass: stop as soon as the job is terminated, else wait interval ms and
            // poll again.
            while (true) {
                try {
                    getJobAttributes();
                    if (ippJob.isTerminated()) {

                        if (LOGGER.isInfoEnabled() && extraIteration < 1)
                            LOGGER.info(String.format("job terminated: id=%d, %s, name=%s", ippJob.getJobId(), ippJob.getIppJobState(), ippJob.getJobName()));

                        break;
                    }
                } catch (SocketTimeoutException t) {
                  LOGGER.warn(t.getClass().getName() + ": " + t.getMessage());
                  LOGGER.warn("closing socket and reconnect");
                  ippClient.close();
                  ippClient.connect(true);
                }
                Thread.sleep(interval);
            }
        } catch (InterruptedException e) {
            LOGGER.info(e.getMessage());
        } catch (IOException e) {
            LOGGER.error("doMonitor.while-loop failed: " + e.getMessage());
            if (ippJobEventListener != null)
                ippJobEventListener.jobMonitoringFailed(e.getClass().getName() + ": " + e.getMessage() + ", cause: " + e.getCause());
        } catch (RuntimeException r) {
            LOGGER.error(r.getMessage(), r);
            if (ippJobEventListener != null)
                ippJobEventListener.jobMonitoringFailed(r.getMessage());
            ippJob.jobState = IppJobState.POSSIBLY_PRINTED.code;
            ippJob.jobStateMessage = r.getMessage();
            LOGGER.error(ippJob.toString(), r);
        }
        // STOPPED also ends the wait loop in waitUntilJobIsTerminated, even when the job never
        // reached a terminated state.
        LOGGER.info("stop monitoring job " + ippJob.getJobId());
        state = State.STOPPED;
        try {
            ippClient.close();
        } catch (IOException e) {
            LOGGER.error("ippClient.close() failed", e);
        }
    }

    /**
     * get current job state: {@link IppJob#ATTRIBUTE_NAMES}
     * @throws InterruptedException
     */
    public void getJobAttributes() throws InterruptedException, IOException {
        // Sends one get-job-attributes request. Any exception inside it, including a non-OK status
        // turned into a RuntimeException below, is handled by the catch block, which either
        // retries after a delay or throws IOException.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("getJobAttributes");

        try {
            IppResponse ippResponse = ippClient.getJobAttributesOperation(ippJob.getJobId(), IppJob.ATTRIBUTE_NAMES);

            // Getting here means the request got a reply, which ends an error series; the status
            // is checked only afterwards.
            if (state == State.ERROR) {
                LOGGER.info("recovered from error!");
                state = State.MONITORING;
                errorStateStartTime = 0;
            }

            if (!ippResponse.isSuccessfulOk())
                throw new RuntimeException("ipp request failed: " + ippResponse);

            ippJob.updateAttributes(ippResponse);

            // A counter fires only when the printer sent it and it differs from the last value;
            // for example, 3 then 3 fires nothing, 3 then 4 fires jobImpressionsCompletedChanged,
            // and a missing value keeps the old one.
            if (ippJob.getJobImpressionsCompleted() != null && !ippJob.getJobImpressionsCompleted().equals(lastJobImpressions)) {
                lastJobImpressions = ippJob.getJobImpressionsCompleted();
                if (ippJobEventListener != null)
                    ippJobEventListener.jobImpressionsCompletedChanged(ippJob);
            }

            if (ippJob.getJobMediaSheetsCompleted() != null && !ippJob.getJobMediaSheetsCompleted().equals(lastJobMediaSheets)) {
                lastJobMediaSheets = ippJob.getJobMediaSheetsCompleted();
                if (ippJobEventListener != null)
                    ippJobEventListener.jobMediaSheetsCompletedChanged(ippJob);
            }

            // A new job-state fires only jobStateChanged, and the reasons are stored with it; a
            // change in reasons alone fires jobStateReasonsChanged in the else branch.
            if (lastJobState != ippJob.getJobState()) {
                lastJobState = ippJob.getJobState();
                lastJobStateReasons = ippJob.getJobStateReasons();

                // Logs a reply where a canceled job still lists "processing-to-stop-point" among
                // its reasons.
                if (lastJobState == IppJobState.CANCELED.code && lastJobStateReasons != null
                        && lastJobStateReasons.contains("processing-to-stop-point")) {
                    LOGGER.warn("job moved to the 'canceled' state, but the 'processing-to-stop-point' value, was NOT removed");
                }

                LOGGER.info(ippJob.toString());
                if (ippJobEventListener != null)
                    ippJobEventListener.jobStateChanged(ippJob);
            } else {
                // List.equals compares elements in order, so the same reasons in a different order
                // also count as a change.
                if (ippJob.getJobStateReasons() != null && !ippJob.getJobStateReasons().equals(lastJobStateReasons)) {
                    lastJobStateReasons = ippJob.getJobStateReasons();
                    if (ippJobEventListener != null)
                        ippJobEventListener.jobStateReasonsChanged(ippJob);
                }
            }

        } catch (Exception e) {
            // The first failure of a series records its start time and closes the client; later
            // failures only check how long the series has lasted.
            if (state != State.ERROR) {
                LOGGER.error("getJobAttributes failed: " + e.getClass().getName() + ": " + e.getMessage());
                state = State.ERROR;
                errorStateStartTime = System.currentTimeMillis();
                LOGGER.error(String.format("expecting to recover from error within %ds", secondsToRecoverFromError));
                try {
                    ippClient.close();
                } catch (Exception ex) {
                    LOGGER.info("failed to close ippClient: " + ex.getMessage());
                }
            } else {
                LOGGER.error("retry failed: " + e.getClass().getName() + ": " + e.getMessage());
                // Elapsed time is cut to whole seconds, so with a limit of 120, a failure at 120.9
                // s still retries and one at 121.0 s throws.
                if ((System.currentTimeMillis() - errorStateStartTime)/1000l > secondsToRecoverFromError) {
                    String message = String.format("IppJobStateMonitor failed to recover from error within %ds", secondsToRecoverFromError);
                    throw new IOException(message, e);
                }
            }
            // A failed reconnect is only logged at debug level; the next poll tries again, and the
            // wait of 3 × interval (3000 ms by default) plus doMonitor's own sleep sets the retry
            // pace.
            try {
                ippClient.connect(true);
            } catch (Exception ex) {
                LOGGER.debug("reconnect failed");
            }
            // wait three times longer than standard interval
            Thread.sleep(interval * 3);
        }
    }

    /**
     * wait until job is terminated
     * @throws InterruptedException
     */
    public void waitUntilJobIsTerminated() throws InterruptedException {
        // Polls every 250 ms without sending requests itself; after an inline monitor() has
        // returned, the state is already STOPPED, so it returns at once.
        LOGGER.info("wait until job is terminated");
        // Polls the job object, which changes only while a monitor is updating it; the loop also
        // ends once monitoring has stopped.
        while (!ippJob.isTerminated() && state != State.STOPPED) {
            Thread.sleep(250);
        }
    }
}

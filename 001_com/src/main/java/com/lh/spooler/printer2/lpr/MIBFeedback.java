/*
 * Polls a printer over SNMP on its own thread to follow one job and report its progress to a
 * MIBFeedbackHandlerInt. run first loops until the printer's active job name equals mibJobID or an
 * unnamed job is claimed. It then polls that job's status, page and sheet counts every two
 * seconds, reporting completion, abort, cancel and rising counts. Polling ends when stopMe is set
 * by stop, by a failed or invalid SNMP reply, by the stop-me timer after the job name changes, or
 * by the timeout timer that transferComplete starts; the runtime controller can also end it. A
 * static map shared by all instances lets only one instance at a time claim a given unnamed job
 * index.
 */
package com.lh.spooler.printer2.lpr;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.RuntimeControllerInt;

import de.welreren.util.ThreadNameUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.SnmpContextPool;
import uk.co.westhawk.snmp.stack.varbind;

public class MIBFeedback implements Runnable {
	private static Logger log = 
		Logger.getLogger("spooler.printer.driver.lpr.mib-feedback");
	
	/**
	 * Used as the job name once an unnamed job is claimed; run then skips the job-name re-check.
	 */
	public final static String UNKNOWN_JOB_NAME = "[UNKNOWN]";
	
	/**
	 * Pause in milliseconds between SNMP polls in both loops of run.
	 */
	private final static int FEEDBACK_DELAY = 2000;
	/**
	 * Job indexes currently claimed as unnamed jobs, shared by all instances and accessed only
	 * through the static synchronized methods.
	 */
	private static final Map UNKNOWN_JOB_MONITORS = new HashMap();

	private Thread thread;
	/**
	 * Read by both polling loops and set by stop, onTimeout, the stop-me timer task and run
	 * itself.
	 */
	private boolean stopMe;
	private String hostName;
	/**
	 * Last page and sheet counts read; run starts them at Integer.MIN_VALUE so the first parsed
	 * count is always reported.
	 */
	private int printedPages;
	private int printedSheets;
	private MIBFeedbackHandlerInt feedbackHandler;
	private RuntimeControllerInt runtimeController; 
	private JobLocator jobLocator;
	private String mibJobID;
	private MIBFeedbackTimer timeoutTimer;
	private long timeout;
	private boolean timeoutEnabled;
	/**
	 * One-shot timer that sets stopMe after the job name stops matching; it is created at most
	 * once.
	 */
	private Timer stopMeTimer;


	public MIBFeedback(String aHostName, MIBFeedbackHandlerInt aFeedbackHandler,
				RuntimeControllerInt aController, JobLocator aLocator, String aMIBJobID) {
		feedbackHandler = aFeedbackHandler;
		runtimeController = aController;
		hostName = aHostName;
		jobLocator = aLocator;
		mibJobID = aMIBJobID;
	}
	
	/**
	 * Starts the polling thread only if none is running; calling it again while a thread exists
	 * does nothing.
	 */
	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setName("MIBRsponse@" + thread.hashCode());
			stopMe = false;
			thread.start();
		}
	}
	
	/**
	 * Only flags the thread to end and drops the reference. The loop ends after its current poll,
	 * and a later join returns at once because thread is null.
	 */
	public synchronized void stop() {
		if (thread != null) {
			stopMe = true;
			thread = null;
		}
	}
	
	public void join() throws Exception {
		if (thread != null) {
			thread.join();
		}
	}
	
	/**
	 * Called once the data has been sent. It starts the timeout countdown only if enabled, and
	 * each valid status reply in run resets the countdown.
	 */
	public void transferComplete() {
		if (isTimeoutEnabled()) {
			startTimeoutTimer();
		}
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

	private void startTimeoutTimer() {
		if (timeoutTimer == null) {
			// The timer is created only once; later calls leave the running one untouched. Its
			// timeout is in milliseconds.
			timeoutTimer = new MIBFeedbackTimer(getTimeout()) {
				public void onTimeout() {
					MIBFeedback.this.onTimeout();
				}
			};
			new Thread(timeoutTimer, "MIBFeedbackTimer@" + timeoutTimer.hashCode()).start();
		}
	}

	private void stopTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	private void resetTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.reset();
		}
	}

	/**
	 * Runs on the timer thread: it reports the timeout to the handler and ends run's loop at its
	 * next check.
	 */
	private void onTimeout() {
		feedbackHandler.setFeedbackTimeout();
		stopMe = true;
		if (log.isDebugEnabled()) {
			log.debug("timeout reached");
		}
		return;
	}
	
	private SnmpContextPool createContext() throws Exception {
		// Connects to port 161, the standard SNMP agent port, with community public.
		SnmpContextPool context = new SnmpContextPool(hostName, 
				161, "Standard");
		context.setCommunity("public");
		return context;		
	}
	
	private void destroyContext(SnmpContextPool aContext) {
		if (aContext != null) {
			try {
				aContext.destroy();
			} catch(Throwable t) {
				log.warn("unexcepted error in SNMP lib", t);
			}
		}
	}
	
	public void run() {
		printedPages = Integer.MIN_VALUE;
		printedSheets = Integer.MIN_VALUE;
		SnmpContextPool context = null;
		String jobIndex = null;
		String jobName = null;
		Timer stopMeTimer = null;
		try {
			context = createContext();
			if (log.isDebugEnabled()) {
				log.debug("waiting until active-job-index = our-job");
			}
			// Seek loop that waits until the printer's active job is ours. A null index means no
			// SNMP reply, and it ends the loop.
			while (!stopMe && !runtimeController.isStopped()) {
				jobIndex = requestOID(
						MIBUtil.getActiveJobIndexCommand(), context);
				if (jobIndex == null) {
					stopMe = true; // no useful feedback
					if (log.isDebugEnabled()) {
						log.debug("No MIB feedback received " +
								"from physical printing device with host name " + hostName);
					}
				} else {
					try {
						jobName = requestOID(
								MIBUtil.getJobNameCommand(jobIndex), context);
						// a NULL job-name keeps the seek loop going until a job-name is found
						if (jobName != null) {
							if (jobName.equals(mibJobID)) { // that's ours -> break the seek loop
								break;
							} else if ((jobName.trim().length() == 0) 
									// empty job-name with a job-index > 0
									&& (Integer.parseInt(jobIndex) > 0)
									// will be watched only once at a time
									&& (getWatchUnknownJobMonitor(jobIndex))) {
								// An unnamed job with an index above 0 that no other instance
								// watches is taken as ours; finally releases the claim.
								jobName = UNKNOWN_JOB_NAME; // the unnamed job is assumed to be ours
								break;
							}
						}
					} catch (Exception e) {
						log.error("Unable to retreive active job index", e);
					}
					// Sleeps between seek attempts, also when the job name was null or belonged to
					// another job.
					Thread.sleep(FEEDBACK_DELAY);
				}
				if (log.isEnabledFor(Priority.DEBUG)) {
					log.debug("active-job-index: " + jobIndex + 
							" active-job-name: " + jobName); 
				}
			}
			String jobStatus;
			if (log.isDebugEnabled()) {
				log.debug("ready to watch >>> job-index: " + jobIndex +
						" job-name: " + jobName);
			}
			// The status OID is built once, for the index the seek loop ended with.
			String jobStatusCommand = MIBUtil.getJobStatusCommand(jobIndex);
			while (!stopMe && !runtimeController.isStopped()) {
				if (log.isDebugEnabled()) {
					log.debug("job-index: " + jobIndex +
							" job-name: " + jobName);
				}
				jobStatus = requestOID(jobStatusCommand, context);
				if (log.isEnabledFor(Priority.DEBUG)) {
					log.debug("job-status: " + jobStatus);
				}
				if (jobStatus == null) {
					stopMe = true;
					if (log.isEnabledFor(Priority.DEBUG)) {
						log.debug("can't receive job status -> job is gone");
					}
				} else if (!MIBUtil.isValidJobStatus(jobStatus.trim())) {
					stopMe = true;
					if (log.isEnabledFor(Priority.DEBUG)) {
						log.debug("received not valid job status: " + jobStatus + " -> job is gone");
					}
				} else {
					// A valid status counts as feedback, so the timeout countdown restarts, and
					// the page and sheet counts are then refreshed.
					resetTimeoutTimer();
					requestNumberOfPrintedPages(jobIndex, context);
					requestNumberOfPrintedSheets(jobIndex, context);
					// Statuses 30, 32 and 33 are reported as completed, aborted and canceled;
					// other valid statuses keep the loop polling.
					if (jobStatus.equals("30")) {
						feedbackHandler.setJobCompleted();
					} else if (jobStatus.equals("32")) {
						feedbackHandler.setJobAborted();
					} else if (jobStatus.equals("33")) {
						feedbackHandler.setJobCanceled();
					}
				}
				if (!stopMe) {
					Thread.sleep(FEEDBACK_DELAY);
				}
				// After each pause, the name at the index is checked again unless an unnamed job
				// was claimed. A null or different name starts a ten-second stop-me timer instead
				// of stopping at once, so polling goes on for that time.
				if (!stopMe && !UNKNOWN_JOB_NAME.equals(jobName)) {
					jobName = requestOID(
							MIBUtil.getJobNameCommand(jobIndex), context);
					if ((jobName == null)  
							|| (!jobName.equals(mibJobID))) {
						if (log.isDebugEnabled()) {
							log.debug("watched mib-job-name: " + jobName + 
									" !=  our mib-job-name: " + mibJobID + 
									" -> job is gone -> stop-me-timer will be inited");
						}
						initStopMeTimer(10000L);
					} else if (log.isDebugEnabled()) {
						log.debug("job-name check OK");
					}
				}
			}
		} catch (Exception e) {
			log.error("Unexpected error in feedback thread", e);
		} finally {
			// Cleanup on every exit: it removes the job index from the shared map, cancels both
			// timers and destroys the SNMP context.
			releaseWatchUnknownJobMonitor(jobIndex);
			cancelStopMeTimer();
			stopTimeoutTimer();
			destroyContext(context);
			if (log.isEnabledFor(Priority.DEBUG)) {
				log.debug("end of feedback thread");
			}
		}
	}

	/**
	 * Schedules a single task after aTimeout milliseconds. Later calls while the timer exists do
	 * nothing, so the first mismatch fixes when polling ends.
	 */
	private synchronized void initStopMeTimer(long aTimeout) {
		if (stopMeTimer == null) {
			stopMeTimer = new Timer(ThreadNameUtil.getThreadName(getClass()
					.getName()));
			stopMeTimer.schedule(new TimerTask() {
				public void run() {
					if (log.isDebugEnabled()) {
						log.debug("stop-me-timeoutTimer executed");
					}
					stopMe = true;
				}
			}, aTimeout);
		}
	}

	private synchronized void cancelStopMeTimer() {
		if (stopMeTimer != null) {
			stopMeTimer.cancel();
		}
	}

	/**
	 * Reports the page count only when it rises above the last reading; for example, readings 3,
	 * 3, 5 report 3 and then 5. A non-numeric reply is logged and leaves printedPages unchanged.
	 */
	private void requestNumberOfPrintedPages (
			String aActiveJobIndex, SnmpContextPool aContext) {
		String numberOfPrintedPages = 
			requestOID(MIBUtil.getNumberOfPrintedPagesCommand(aActiveJobIndex),
				aContext);
		if (numberOfPrintedPages != null) {
			try {
				int pages = Integer.parseInt(numberOfPrintedPages);
				if (printedPages < pages) {
					feedbackHandler.setNumberOfPrintedPages(jobLocator, pages);
					if (log.isDebugEnabled()) {
						log.debug("set-printed-pages feedback-handler called: " + pages);
					}
				} 
				printedPages = pages;
			} catch (Exception e) {
				log.error("Unable to set printed pages", e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("printed-pages[mib]: " + numberOfPrintedPages +
					"  -  printed-pages[spooler]: " + printedPages);
		}
	}
	
	/**
	 * Applies the same rule as for pages, to the sheet count.
	 */
	private void requestNumberOfPrintedSheets (
			String aActiveJobIndex, SnmpContextPool aContext) {
		String numberOfPrintedSheets = 
			requestOID(MIBUtil.getNumberOfPrintedSheetsCommand(aActiveJobIndex), 
			aContext);
		if (numberOfPrintedSheets != null) {
			try {
				int sheets = Integer.parseInt(numberOfPrintedSheets);
				if (printedSheets < sheets) {
					feedbackHandler.setNumberOfPrintedSheets(jobLocator, sheets);
					if (log.isDebugEnabled()) {
						log.debug("set-printed-sheets feedback-handler called: " + sheets);
					}
				}
				printedSheets = sheets;
			} catch (Exception e) {
				log.error("Unable to set printed sheets", e);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("printed-sheets[mib]: " + numberOfPrintedSheets +
					"  -  printed-sheets[spooler]: " + printedSheets);
		}
	}
	
	/**
	 * Sends one SNMP GET request (PDU type 0) for the OID, with retries at 500, 1000 and 2000 ms,
	 * and returns the value as text. Any failure, including no reply, gives null, which callers
	 * treat as no feedback.
	 */
	private String requestOID(String aOID, SnmpContextPool aContext) {
		BlockPdu pdu = createBlockPdu(aContext);
		pdu.setPduType(0);
		pdu.addOid(aOID);
		pdu.setRetryIntervals(new int[] {500, 1000, 2000});
		String res;
		try { 
			varbind varb = pdu.getResponseVariableBinding();
			res = varb.getValue().toString();
		} catch (Exception e) {
			res = null;
		}
		return res;
	}
	
	private BlockPdu createBlockPdu(SnmpContextPool aContext) {
		return new BlockPdu(aContext);
	}
	
	/**
	 * Removes the index from the shared map so another instance may claim it; a null index is
	 * ignored.
	 */
	private static synchronized void releaseWatchUnknownJobMonitor(String aIndex) {
		if (aIndex != null) {
			UNKNOWN_JOB_MONITORS.remove(aIndex);
		}
	}

	/**
	 * Claims the index for the caller and returns true if no one holds it; a null or already held
	 * index returns false.
	 */
	private static synchronized boolean getWatchUnknownJobMonitor(String aIndex) {
		boolean result = false;
		if ((aIndex != null) 
				&& (!UNKNOWN_JOB_MONITORS.containsKey(aIndex))) {
			UNKNOWN_JOB_MONITORS.put(aIndex, Boolean.TRUE);
			result = true;
		}
		return result;
	}

}

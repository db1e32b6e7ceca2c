package de.welreren.spooler.printer;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.PrinterDriverFactory;
import com.lh.spooler.Program;
import com.lh.spooler.ProgramExecutionCommand;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.Printer;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.util.invocation.JoinableInvocationQueueInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * runnable: processing of a print-job - process controller (callback).
 * 
 */
public class PrintJobProcess implements Runnable {

	/**
	 * The class logger.
	 */
	private static final Logger log = Logger.getLogger("spooler.printer.print-job-processor");

	/**
	 * The three postfixes are appended to the job locator string to build invocation-queue keys,
	 * so history, page and sheet updates never share a key with each other or with the final-state
	 * runnables, which are keyed by the bare locator string.
	 */
	static private final String HISTORY_KEY_POSTFIX = "history";

	static private final String PAGES_KEY_POSTFIX = "pages";

	static private final String SHEETS_KEY_POSTFIX = "sheets";

	/**
	 * This is the minimal wait period in seconds if a delivery problem occurred.
	 * It is set to 10 seconds.
	 */
	public static final int MIN_WAIT_PERIOD = 10;

	/**
	 * This is the maximal wait period in seconds if a delivery problem occurred.
	 * It is set to 10 minutes.
	 */
	public static final int MAX_WAIT_PERIOD = 10 * 60;

	private final PrinterLocator printerLocator;
	private final JobLocator jobLocator;
	private final PrintJobProcessCallbackInt callback;
	private final JoinableInvocationQueueInt invocationQueue;

	/**
	 * Also read by the print command's isStopped, so stop() lets a running driver see the request.
	 */
	private boolean stopMe;
	private boolean jobProcessed;
	private boolean errorHoldOn;
	/**
	 * Seconds to wait before retrying after a delivery problem; 0 until the first problem and
	 * after resetDeliveryProblemTimeout.
	 */
	private int deliveryProblemTimeout;

	/**
	 * ctor
	 */
	public PrintJobProcess(PrinterLocator aPrinterLocator, JobLocator aJobLocator,
			PrintJobProcessCallbackInt aCallBack, JoinableInvocationQueueInt aInvocationQueue) {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer-locator can not be NULL");
		}
		if (aJobLocator == null) {
			throw new IllegalArgumentException("job-locator can not be NULL");
		}
		if (aCallBack == null) {
			throw new IllegalArgumentException("callback interface can not be NULL");
		}
		if (aInvocationQueue == null) {
			throw new IllegalArgumentException("invocation-queue can not be NULL");
		}

		printerLocator = aPrinterLocator;
		jobLocator = aJobLocator;
		callback = aCallBack;
		invocationQueue = aInvocationQueue;
	}

	@Override
	public String toString() {
		return "print-job-process " + printerLocator + " -> " + jobLocator;
	}

	/**
	 * Returns the {@link PrinterLocator} relation.
	 * 
	 * @return {@link PrinterLocator}
	 */
	public PrinterLocator getPrinterLocator() {
		return printerLocator;
	}

	/**
	 * Returns the {@link JobLocator} relation.
	 * 
	 * @return {@link JobLocator}
	 */
	public JobLocator getJobLocator() {
		return jobLocator;
	}

	/**
	 * Starts the {@link PrintJobProcess} inside an foreign thread pool.
	 * 
	 * @param aExecutor foreign thread pool
	 * @throws Exception if an error occurred
	 */
	public synchronized void start(PooledExecutor aExecutor) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("try to start -> " + this);
		}
		// Cleared before submitting, so a process stopped earlier can be started again.
		stopMe = false;
		aExecutor.execute(this);
	}

	/**
	 * Stops the {@link PrintJobProcess}.
	 */
	public synchronized void stop() {
		if (log.isDebugEnabled()) {
			log.debug("try to stop -> " + this);
		}
		stopMe = true;
	}

	/**
	 * Notifies the callback that the process has started.
	 * 
	 * @throws Exception if an error occurred
	 */
	private void setUp() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("stared -> " + this);
		}
		callback.processStarted(this);
	}

	/**
	 * Error handling.
	 * 
	 * @param aThrowable the error cause
	 */
	private void onError(Throwable aThrowable) {
		log.error("error during job printing. printer-locator: " + getPrinterLocator() + " job-locator: "
				+ getJobLocator(), aThrowable);
	}

	/**
	 * Stops the printer process.
	 */
	private void tearDown() {
		if (log.isDebugEnabled()) {
			log.debug("stoped -> " + this);
		}
		// set the flag to stop
		stopMe = true;
		// call back
		callback.processTerminated(this);
	}

	@Override
	public void run() {
		// processTerminated is always reached through finally, even when setUp or processStarted
		// throws.
		try {
			setUp();
			doProcessing();
		} catch (Throwable t) {
			onError(t);
		} finally {
			tearDown();
		}
	}

	/**
	 * Marks the job as processed.
	 * 
	 * @param aJobProcessed
	 */
	public void setJobProcessed(boolean aJobProcessed) {
		this.jobProcessed = aJobProcessed;
	}

	/**
	 * Returns true if the job is already processed.
	 * 
	 * @return true if the job is already processed, false otherwise
	 */
	public boolean isJobProcesed() {
		return jobProcessed;
	}

	/**
	 * Returns a spooler instance.
	 * 
	 * @return spooler {@link SpoolerInt}
	 */
	private SpoolerInt getSpooler() {
		return Spooler.getSpoolerInstance();
	}

	/**
	 * Do the printing according to the printer descriptor.
	 * 
	 * @throws Exception if an error occurred
	 */
	protected void doProcessing() throws Exception {

		// jobProcessed stays false unless one of the checks below marks the job as done.
		setJobProcessed(false);

		// Only a delivery problem sets the error hold, and only then does the loop repeat; every
		// other outcome leaves after one pass.
		while (!stopMe) {
			// get the descriptor
			PrinterDescriptor descriptor = getSpooler().getPrinterManager()
					.findPrinterDescriptorByLocator(getPrinterLocator());
			if (descriptor == null) {
				// A missing descriptor ends the process; run logs the error and tears down.
				throw new RuntimeException("can't find printer descriptor: " + getPrinterLocator());
			}
			// because optimistic handling with red and green job flag we have
			// to check, if the job can be processed. Optimistic means, that we
			// enter the critical sections without a lock of the job on job
			// level. We must ensure, that the job is processed only once
			// ...perhaps it was killed or already printed while it was waiting
			// inside the printer queue
			// we reset the error hold flag
			setErrorHoldOn(false);

			// Order matters and evaluation short-circuits: a red, green or missing job is skipped
			// first. Hold-on is checked before redirection, so a redirected printer without a
			// target holds the job rather than redirecting it.
			if (!isJobValidToProcess(getJobLocator()) || processHoldOn(descriptor, getJobLocator())
					|| processRedirection(descriptor, getJobLocator())) {
				// do nothing

			} else {
				// set the job inside the grey context - printing
				processPrinting(descriptor, getJobLocator());
			}

			// if we have an error hold on
			if (isErrorHoldOn()) {
				// After the wait, the loop looks up the descriptor again, so a pause or
				// redirection set meanwhile takes effect on the retry.
				sleepForDeliveryProblemTimeout();
			} else {
				break;
			}
		}

	}

	/**
	 * Returns true if the job is valid for to process.
	 */
	private boolean isJobValidToProcess(JobLocator aJobLocator) throws Exception {
		boolean result = false;
		SpoolJob job = getSpooler().getJobHandler().getJob(aJobLocator);
		if (job != null) {
			Integer state = job.getState();
			result = !(SpoolJob.isRed(state) || SpoolJob.isGreen(state));
		}
		// A missing job or a red or green job counts as already processed.
		setJobProcessed(!result);
		return result;
	}

	/**
	 * @param aErrorHoldOn the errorHoldOn to set
	 */
	private void setErrorHoldOn(boolean aErrorHoldOn) {
		this.errorHoldOn = aErrorHoldOn;
	}

	/**
	 * @return the errorHoldOn
	 */
	private boolean isErrorHoldOn() {
		return errorHoldOn;
	}

	/**
	 * Increases the delivery problem timeout.
	 */
	private void increaseDeliveryProblemTimeout() {
		deliveryProblemTimeout *= 2;
		// Doubling, then clamping to 10..600 seconds: from 0 the sequence is 10, 20, 40, 80, 160,
		// 320, 600, 600, and so on.
		deliveryProblemTimeout = deliveryProblemTimeout < MIN_WAIT_PERIOD ? MIN_WAIT_PERIOD :
			deliveryProblemTimeout > MAX_WAIT_PERIOD ? MAX_WAIT_PERIOD : deliveryProblemTimeout;
	}

	/**
	 * Resets the delivery problem timeout to 0 seconds.
	 */
	public void resetDeliveryProblemTimeout() {
		deliveryProblemTimeout = 0;
	}

	/**
	 * Returns the delivery problem timeout.
	 */
	private int getDeliveryProblemTimeout() {
		return deliveryProblemTimeout;
	}

	/**
	 * Sleeps for the delivery problem timeout in steps of one second, or until
	 * the process is stopped.
	 */
	private void sleepForDeliveryProblemTimeout() throws Exception {
		int i = 0;
		increaseDeliveryProblemTimeout();
		// The post-increment compare gives timeout + 1 one-second sleeps, for example 11 for 10.
		// Checking stopMe each second ends the wait within about a second of stop().
		while (!stopMe && i++ <= getDeliveryProblemTimeout()) {
			Thread.sleep(1000);
		}
	}

	/**
	 * Checks the job, if it is on redirection. If true, the job will be
	 * re-redirected to the new location.
	 * 
	 * @param aJobLocator
	 * @return true if redirected, false otherwise
	 */
	private boolean processRedirection(PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {
		boolean result = false;

		PrinterLocator redirectionLocator = aDescriptor.getRedirectionLocator();
		if (aDescriptor.isRedirected() && redirectionLocator != null) {
			int pageFrom;
			try {
				pageFrom = Integer
						.parseInt(getSpooler().getJobHandler().getJobVariable(aJobLocator, "STARTPAGE"));
			} catch (Exception e) {
				// A missing or non-numeric STARTPAGE becomes -1; the same holds for ENDPAGE below.
				pageFrom = -1;
			}
			int pageTo;
			try {
				pageTo = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aJobLocator, "ENDPAGE"));
			} catch (Exception e) {
				pageTo = -1;
			}
			// do re-redirection
			getSpooler().getPrinterManager().redirectJobLocal(aDescriptor.getPrinterLocator(), redirectionLocator,
					aJobLocator, pageFrom, pageTo);
			result = true;
			// The job has moved to another printer, so this process has not processed it.
			setJobProcessed(false);
		}

		return result;
	}

	/**
	 * Checks if the job must be held because the printer is on hold-on.
	 * 
	 * @return true if the job was put on hold, false otherwise
	 */
	private boolean processHoldOn(PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {
		boolean result = false;
		// && binds tighter than ||: the job is held if the printer is paused, or if it is
		// redirected without a target.
		if (aDescriptor.isPaused() || aDescriptor.isRedirected() && aDescriptor.getRedirectionLocator() == null) {
			// set the printer-hold-on job state
			JobHandlerUtil.setJobState(aJobLocator, SpoolJob.PRINTERHOLDON);
			setJobProcessed(false);
			result = true;
		}
		return result;
	}

	/**
	 * Do the printing according to the printer descriptor and the job locator.
	 * 
	 * @throws Exception if an error occurred
	 */
	protected void processPrinting(PrinterDescriptor aDescriptor, JobLocator aJobLocator) throws Exception {

		try {

			// Printers with a management driver never print here, and the job stays unprocessed.
			if (aDescriptor.getDriverDescriptor() instanceof ManagementPrinterDriverDescriptor) {
				setJobProcessed(false);
				return;
			}

			SpoolJob job = getSpooler().getJobHandler().getJob(aJobLocator);
			if (job == null) {
				throw new RuntimeException("can't process print request - can't find job: " + aJobLocator);
			}

			Printer p = getPrinter(aDescriptor, job);

			int startPage;
			try {
				startPage = Integer
						.parseInt(getSpooler().getJobHandler().getJobVariable(aJobLocator, "STARTPAGE"));
			} catch (Exception e) {
				startPage = -1;
			}
			int lastPage;
			try {
				lastPage = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aJobLocator, "ENDPAGE"));
			} catch (Exception e) {
				lastPage = -1;
			}

			getSpooler().getPrinterManager().setDisplayMessage(aDescriptor.getPrinterLocator(), "PRINTING");
			p.print(createPrintJobCommand(job.getJobLocator(), startPage, lastPage));
			// Reached only when print returns without throwing.
			setJobProcessed(true);

		} finally {
			// reset printer display message in any state of print process
			getSpooler().getPrinterManager().setDisplayMessage(aDescriptor.getPrinterLocator(), null);
		}

	}

	/**
	 * Returns a {@link PrintJobCommand} instance.
	 * 
	 * @param aJobLocator
	 * @param aPageFrom
	 * @param aPageTo
	 * @return {@link PrintJobCommand}
	 */
	private PrintJobCommand createPrintJobCommand(JobLocator aJobLocator, int aPageFrom, int aPageTo) {
		// The source file is looked up again on each call, so the command holds no open stream
		// until the driver asks for one.
		PrintJobCommand res = new PrintJobCommand(aJobLocator) {
			@Override
			public InputStream getDataStream() throws Exception {
				SpoolJob job = JobHandlerUtil.getJob(getJobLocator());
				return new FileInputStream(new File(job.getSourceName()));
			}

			@Override
			public synchronized boolean isStopped() {
				return PrintJobProcess.this.stopMe;
			}

			@Override
			public File getDataFile() throws Exception {
				SpoolJob job = JobHandlerUtil.getJob(getJobLocator());
				return new File(job.getSourceName());
			}
		};
		res.setPageFrom(aPageFrom);
		res.setPageTo(aPageTo);
		// The origin is the spooler's local host address.
		res.setOriginDescription(getSpooler().getLocalAddress().getHostAddress());
		return res;
	}

	/**
	 * Returns a printer instance ready for printing.
	 * 
	 * @param aDescriptor {@link PrinterDescriptor}
	 * @return {@link Printer}
	 */
	private Printer getPrinter(PrinterDescriptor aDescriptor, SpoolJob aJob) {
		PrinterDriverInt driver = PrinterDriverFactory.getDriver(aDescriptor, aJob);
		// A new handler is built for every printer instance, so its once-only bookkeeping applies
		// to one print attempt.
		PrinterDriverFeedbackHandlerInt feedbackHandler = getDriverFeedbackHandler(aDescriptor.getPrinterLocator());
		Printer printer = new Printer(driver, feedbackHandler);
		printer.setPrintDataConvertor(aDescriptor.getPrintDataConvertor());
		return printer;
	}

	/**
	 * Return a {@link PrinterDriverFeedbackHandlerInt} interface according to the
	 * actual print job process.
	 * 
	 * @param aLocator {@link PrinterLocator} The printer locator (context for
	 *                 feedback handler)
	 * @return {@link PrinterDriverFeedbackHandlerInt}
	 */
	private PrinterDriverFeedbackHandlerInt getDriverFeedbackHandler(final PrinterLocator aLocator) {
		return new PrinterDriverFeedbackHandlerInt() {

			private Set<String> calledMethods = new HashSet<String>();

			private boolean postProcessingScheduled = false;

			private synchronized void ensureExecutedOnlyOnce(String aTransition) throws Exception {
				// Set.add returns false on a repeat. Because all final states use the one key
				// "final-state", only the first of delivered, printed, aborted, failed or delivery
				// problem is accepted per handler.
				if (!calledMethods.add(aTransition)) {
					throw new Exception("illegal double transition[" + aTransition + "]");
				}
			}

			private synchronized void schedulePostProcessing(JobLocator aLocator,
					PrintJobProcessUtil.WorkflowPoint aPoint, Program aProgramm) {
				// Only the first OK or failed request runs. The flag is set even when no program
				// is configured.
				if (postProcessingScheduled) {
					return;
				}
				if (aProgramm != null) {
					aProgramm.process(new ProgramExecutionCommand(PrintJobProcess.this.jobLocator,
							aPoint.taskItem.getNextTasks(), aProgramm, false));
				}
				postProcessingScheduled = true;
			}

			private String getFileExtension(String aFileName) {
				String result = "";
				int pos = aFileName.lastIndexOf(".");
				// "a.pdf" gives "pdf"; "a." and "a" give "".
				if (pos != -1 && pos + 1 < aFileName.length()) {
					result = aFileName.substring(pos + 1, aFileName.length());
				}
				return result.trim();
			}

			private String getFileBase(String aFileName) {
				String result = "";
				int pos = aFileName.lastIndexOf(".");
				// "a.pdf" gives "a"; ".cfg" (dot at index 0) gives ""; "a" gives "a".
				if (pos > 0) {
					result = aFileName.substring(0, pos);
				} else if (pos == -1) {
					// no dot charactor -> complete string is the base
					result = aFileName;
				}
				return result.trim();
			}

			/**
			 * Creates the derived sub-jobs for all allowed printer tasks.
			 * 
			 * @return {@link List} of {@link JobLocator}
			 */
			private List<JobLocator> createSubJobs(JobLocator aLocator) throws Exception {
				List<JobLocator> jobs = new ArrayList<JobLocator>();

				PrintJobProcessUtil.WorkflowPoint wp = PrintJobProcessUtil.getWorkflowPoint(getSpooler(), aLocator);
				List<String> allowedTasks = PrintJobProcessUtil.getAllowedPrinterTasks(wp);
				String standartTask = PrintJobProcessUtil.getStandartPrinterTask(wp);

				// check, if the print job must processed
				if (allowedTasks.isEmpty() && standartTask == null) {
					// return an empty list
					return jobs;
				}

				// create sub job for each sub task -> we copy the source file
				// and create a new child task by using the job-handler
				File sourceFile = new File(JobHandlerUtil.getJob(aLocator).getSourceName());
				File targetFile = File.createTempFile(getFileBase(sourceFile.getName()) + "-", "."
						+ getFileExtension(sourceFile.getName()));
				// The child gets its own copy of the source file, so it does not share the
				// parent's file.
				Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				// One child carries all allowed tasks plus the standard task.
				jobs.add(getSpooler().getJobHandler().createJobChild(aLocator, targetFile, allowedTasks, standartTask));

				return jobs;
			}

			private void doPostProcessingOK(JobLocator aLocator) throws Exception {
				de.welreren.spooler.printer.PrintJobProcessUtil.WorkflowPoint workflowPoint = PrintJobProcessUtil
						.getWorkflowPoint(getSpooler(), aLocator);
				Program p = workflowPoint.taskItem.getPostProcessingProgramOk();
				schedulePostProcessing(aLocator, workflowPoint, p);
			}

			private void doPostProcessingFailed(JobLocator aLocator) throws Exception {
				de.welreren.spooler.printer.PrintJobProcessUtil.WorkflowPoint workflowPoint = PrintJobProcessUtil
						.getWorkflowPoint(getSpooler(), aLocator);
				Program p = workflowPoint.taskItem.getPostProcessingProgramFailed();
				schedulePostProcessing(aLocator, workflowPoint, p);
			}

			@Override
			public void setJobDataConverting(JobLocator aLocator) throws Exception {
				ensureExecutedOnlyOnce("setJobDataConverting");
				JobHandlerUtil.setJobState(aLocator, SpoolJob.CONVERTING);
			}

			@Override
			public void setJobDataPrinting(JobLocator aLocator) throws Exception {
				ensureExecutedOnlyOnce("setJobDataPrinting");
				JobHandlerUtil.setJobState(aLocator, SpoolJob.PRINTING);
			}

			@Override
			public void setDisplayMessage(String aMessage) throws Exception {
				getSpooler().getPrinterManager().setDisplayMessage(aLocator, aMessage);
			}

			@Override
			public void setJobDeliveryProblem(JobLocator aLocator) throws Exception {
				ensureExecutedOnlyOnce("final-state");
				// Set at once, not queued, so doProcessing sees the hold and waits before
				// retrying.
				setErrorHoldOn(true);
				JobHandlerUtil.setJobState(aLocator, SpoolJob.DELIVERYPROBLEM);
			}

			@Override
			public void setJobDelivered(final JobLocator aLocator) throws Exception {

				ensureExecutedOnlyOnce("final-state");

				invocationQueue.join(aLocator.toString(), new Runnable() {

					@Override
					public void run() {
						try {
							// Children are created before the state changes. If copying or
							// creating fails, the state is left as is and the error is only
							// logged.
							List<JobLocator> childs = createSubJobs(aLocator);
							setErrorHoldOn(false);
							JobHandlerUtil.setJobState(aLocator, SpoolJob.POSSIBLEPRINTED);
							// Children are scheduled only after the parent has its new state.
							for (JobLocator child : childs) {
								getSpooler().getJobHandler().scheduleJobToProcess(child);
							}
							// do the workflow post processing of parent job
							// processing
							doPostProcessingOK(aLocator);
						} catch (Throwable t) {
							log.error("can not set job-possible-printed " + aLocator, t);
						}
					}

				});
			}

			@Override
			public void setJobAborted(final JobLocator aLocator) throws Exception {

				ensureExecutedOnlyOnce("final-state");

				invocationQueue.join(aLocator.toString(), new Runnable() {

					@Override
					public void run() {
						try {
							setErrorHoldOn(false);
							JobHandlerUtil.setJobState(aLocator, SpoolJob.ABORTED);
							doPostProcessingFailed(aLocator);
						} catch (Throwable t) {
							log.error("can not set job-aborted " + aLocator, t);
						}
					}

				});

			}

			@Override
			public void setJobFailed(final JobLocator aLocator) throws Exception {

				ensureExecutedOnlyOnce("final-state");

				invocationQueue.join(aLocator.toString(), new Runnable() {

					@Override
					public void run() {
						try {
							setErrorHoldOn(false);
							JobHandlerUtil.setJobState(aLocator, SpoolJob.FAILED);
							doPostProcessingFailed(aLocator);
						} catch (Throwable t) {
							log.error("can not set job-failed " + aLocator, t);
						}
					}

				});

			}

			@Override
			public void setJobPrinted(final JobLocator aLocator) throws Exception {

				ensureExecutedOnlyOnce("final-state");

				invocationQueue.join(aLocator.toString(), new Runnable() {

					@Override
					public void run() {
						try {
							List<JobLocator> childs = createSubJobs(aLocator);
							setErrorHoldOn(false);
							JobHandlerUtil.setJobState(aLocator, SpoolJob.PRINTED);
							for (JobLocator child : childs) {
								getSpooler().getJobHandler().scheduleJobToProcess(child);
							}
							// do the workflow post processing of parent job
							// processing
							doPostProcessingOK(aLocator);
						} catch (Throwable t) {
							log.error("can not set job-printed " + aLocator + " -> reason:" + t.getMessage());
						}
					}

				});
			}

			@Override
			public void addJobHistoryMessage(final JobLocator aLocator, final String aMessage) throws Exception {

				String key = aLocator.toString() + HISTORY_KEY_POSTFIX;
				invocationQueue.invoke(key, new Runnable() {
					@Override
					public void run() {
						try {
							// wenn es gleichzeitig ausgeführt wird, kann man da
							// nicht dran
							JobHandlerUtil.addJobHistoryMessage(aLocator, aMessage);
						} catch (Throwable t) {
							log.warn("can not add job-history-message " + aLocator + " -> reason:" + t.getMessage());
						}
					}
				});
			}

			// Per-page feedback is ignored; only the totals from setPrintedPages and
			// setPrintedSheets are stored.
			@Override
			public void setPagePrinted(JobLocator aLocator, int aPage) throws Exception {
			}

			@Override
			public void setPrintedPages(final JobLocator aLocator, final int aPrintedPages) throws Exception {

				String key = aLocator.toString() + PAGES_KEY_POSTFIX;

				invocationQueue.invoke(key, new Runnable() {
					@Override
					public void run() {
						try {
							JobHandlerUtil.setJobVariable(aLocator, "PRINTEDPAGES", String.valueOf(aPrintedPages));
						} catch (Throwable t) {
							log.warn("can not set printer-pages variable " + aLocator + " -> reason:" + t.getMessage());
						}
					}
				});

			}

			@Override
			public void setPrintedSheets(final JobLocator aLocator, final int aPrintedSheets) throws Exception {

				String key = aLocator.toString() + SHEETS_KEY_POSTFIX;

				invocationQueue.invoke(key, new Runnable() {
					@Override
					public void run() {
						try {
							JobHandlerUtil.setJobVariable(aLocator, "PRINTEDSHEETS", String.valueOf(aPrintedSheets));
						} catch (Throwable t) {
							log.warn("can not set printed-sheets variable " + aLocator + " -> reason:" + t.getMessage());
						}
					}
				});

			}

		};

	}

}

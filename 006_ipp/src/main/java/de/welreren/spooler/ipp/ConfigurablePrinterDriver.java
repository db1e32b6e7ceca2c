/*
 * Sends a spooler job to an IPP printer with one Print-Job request, then polls the new job's
 * attributes until the printer reports a terminal state, and turns what it sees into calls on the
 * spooler's feedback handler. print drives the run through the state field; monitorJob loops over
 * getAndProcessJobAttributes, which compares fresh attributes with the last* fields and reports
 * only changes. The success path and both catch blocks in print set printResult, and
 * sendPrintResultToFeedbackHandler maps it to one final feedback call. An instance must be reset
 * before it prints again, and only the thread that first called print may call it again.
 */
package de.welreren.spooler.ipp;

import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.PrinterDriverInt;

import de.welreren.spooler.ipp.cli.FilePrintJobCommand;
import de.welreren.spooler.ipp.cli.VerbosePrinterDriverFeedbackHandler;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppJobState;
import de.welreren.spooler.ipp.core.IppResponse;
import de.welreren.spooler.ipp.core.IppSpecViolationException;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPP PrinterDriver for Spooler.
 */
public class ConfigurablePrinterDriver extends IppClient implements PrinterDriverInt {
	/**
	 * Counts instances created in this JVM; each constructor takes the next value as its
	 * instanceID, used only in log and error messages.
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(ConfigurablePrinterDriver.class);

	private static long instanceCounter = 0;

	/**
	 * When true, each monitoring poll is logged at info level, not only at debug level.
	 */
	public boolean logMonitoringLoopCycle = false;
	
	/**
	 * Monitored ipp-job.
	 * null if print is failed.
	 */
	protected IppJob ippJob = null;
	
	/**
	 * -1 stands for no state seen yet, so the first poll that yields a state reports it as a
	 * change.
	 */
	protected int lastJobState = -1;
	protected List<String> lastJobStateReasons = null;
	/**
	 * Both stay null until the printer first reports the counter; a null reading never overwrites
	 * a stored value.
	 */
	protected Integer lastJobImpression = null;
	protected Integer lastJobMediaSheets = null;
	
	/**
	 * Result of printing job.
	 * May differ from ippJob's state!
	 */
	protected PrintResult printResult = null;
	
	/**
	 * DELIVERED is set once Print-Job succeeds; PRINTED on a completed job; ABORTED on an aborted
	 * or canceled job or a stop during upload; DELIVERY_PROBLEM when submission fails.
	 * sendPrintResultToFeedbackHandler also maps FAILED to setJobFailed.
	 */
	public enum PrintResult {
		DELIVERY_PROBLEM,
		DELIVERED,
		ABORTED,
		PRINTED,
		FAILED;
	}
	
	/**
	 * print moves IDLE to SUBMIT, then MONITOR, and CANCEL while a stop is handled, or ERROR on
	 * failure; it ends in TERMINATED even after ERROR, and only reset returns TERMINATED to IDLE.
	 */
	protected enum State {
		IDLE,
		SUBMIT,
		MONITOR,
		TERMINATED,
		CANCEL,
		ERROR;
	}
	protected State state = State.IDLE;
	/**
	 * Set by the first print call and never cleared, not even by reset, so the instance stays
	 * bound to that thread.
	 */
	protected Thread printThread = null;

	private long instanceID;
	/**
	 * Milliseconds between polls; the constructor replaces this default with the configured value.
	 * After a socket timeout the loop waits three times this and then one normal pause, e.g. 6000
	 * ms plus 2000 ms for the default.
	 */
	private long jobMonitorSleep = 2000;
	private PrintJobCommand printJobCommand = null;
	private PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = null;
	/**
	 * Rebuilt at the start of each print and passed to every feedback handler call.
	 */
	protected IPPJobLocator jobLocator = null;
	
	/**
	 * Create new printer instance.
	 * 
	 * @param printerUri of printer
	 * @param ippConfig no changes allowed while printer driver is active!
	 */
	public ConfigurablePrinterDriver(URI printerUri, IppConfig ippConfig) {
		super(printerUri, ippConfig);
		setJobMonitorSleep( ippConfig.printerDriver_jobMonitoringSleep );
		instanceID = incrementInstanceCounter();
		LOGGER.warn( "ConfigurablePrinterDriver instance #" + instanceID );
		LOGGER.warn( "using IppClient version 20170114" );
	}

	/**
	 * For test only.
	 */
	public static void main(String[] args) throws Exception {
		URI printerUri = new URI("ipp://localhost:8632/printers/laser");
		File jobFile = new File("config/20pages.pdf");

		IppConfig ippConfig = IppConfig.createIppConfig( new File("config", "123.ipp.cfg") );

		PrinterDriverInt printerDriver = new ConfigurablePrinterDriver(printerUri, ippConfig);
		
		PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler = new VerbosePrinterDriverFeedbackHandler(false);
		
		FilePrintJobCommand filePrintJobCommand = new FilePrintJobCommand(jobFile);
		
		printerDriver.print(filePrintJobCommand , printerDriverFeedbackHandler );
	}

	/**
	 * Yields 1 for the first instance, 2 for the second, and so on.
	 */
	private synchronized long incrementInstanceCounter() {
		instanceCounter++;
		return instanceCounter;
	}
	
	public void setJobMonitorSleep(long aTimeMs) {
		LOGGER.info( "set jobMonitorSleep " + aTimeMs );
		jobMonitorSleep = aTimeMs;
	}
	
	/**
	 * All result changes pass through here so each intermediate value is logged; a later call
	 * overwrites an earlier one, e.g. DELIVERED then PRINTED.
	 */
	protected void setPrintResult( PrintResult aPrintResult ) {
		LOGGER.info( "intermediate print result: " + aPrintResult.name() );
		printResult = aPrintResult;
	}
	
	/**
	 * Prints job directly via a single ipp printJob request
	 * and monitors the resulting ipp job.
	 */
	@Override
	public void print(PrintJobCommand aPrintJobCommand, PrinterDriverFeedbackHandlerInt aPrinterDriverFeedbackHandler) throws Exception {
		LOGGER.info( "- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - PRINT" );
		LOGGER.info( "print to " + printerUri);
		
		jobLocator = new IPPJobLocator( aPrintJobCommand.getJobLocator() );
		String jobLocatorId = String.format( "[%d:%d]", jobLocator.getInfoJobID(), jobLocator.getJobID() );
		LOGGER.info( String.format( "print spooler-job %s = %s", jobLocatorId, aPrintJobCommand ) );
		
		// A busy or finished instance is refused before any field besides jobLocator changes; this
		// exception leaves print before any feedback is sent.
		if( state != State.IDLE ) {
			LOGGER.debug( "state: " + state );
			throw new IllegalStateException( 
					String.format("instance #%d is not in state IDLE", instanceID) );
		}
		state = State.SUBMIT;

		Thread currentThread = Thread.currentThread();
		LOGGER.info( "print() called by thread: " + currentThread.getName() );
		// A second thread is refused even after reset, because printThread is never cleared.
		if( printThread != null &&  printThread != currentThread ) {
			LOGGER.info( "but printThread is: " + printThread.getName()  );
			throw new RuntimeException("method is not allowed to be called from different threads");
		}
		// repeated calls from the same thread are allowed
		printThread = currentThread;
		
		printJobCommand = aPrintJobCommand;
		printerDriverFeedbackHandler = aPrinterDriverFeedbackHandler;
		
		String jobName = makeJobName();
		LOGGER.info( "jobName: " + jobName);
		
		IppResponse response = null;

		try {
			File file = printJobCommand.getDataFile();
			LOGGER.info( String.format("send job %s to printer", jobLocator) );
					
			// The whole file goes in one request, declared as application/octet-stream whatever it
			// holds. If the command is stopped while data is copied, checkIfCopyMethodShouldStop
			// throws IsStoppedException, caught below with result ABORTED.
			response = printJobOperation(file, jobName, "application/octet-stream");
			
			LOGGER.info( "print-response: " + response );
			if (response.isSuccessfulOk()) {
				// The job built from the response holds the job id and first state that monitoring
				// starts from.
				ippJob = new IppJob(response);
				LOGGER.info( "job: " + ippJob );
				LOGGER.info( "job successfully sent to printer");
				
				sendHistoryMessageToFeedbackHandler("job sent: "+"ipp-job-id="+ippJob.getJobId());

				setPrintResult( PrintResult.DELIVERED );
				
				// LOG VISUAL MAPPING
				LOGGER.info( 
					String.format( 
						"spooler-joblocator=%s, ipp-job-name=%s, ipp-job-id=%d        <---- ID MAPPING", 
						jobLocator, jobName, ippJob.getJobId()
					)
				);
				
				// A job already completed in the Print-Job response is not monitored; its result
				// becomes PRINTED unless the config flag keeps it at DELIVERED.
				if (ippJob.isCompleted()) {
					LOGGER.warn("[IPPSPEC] looks like a fake 'job-completed' (expected 'pending' or 'processing')" );
					sendHistoryMessageToFeedbackHandler(ippJob.toString());
			          if( !ippConfig.printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted ) {
			            setPrintResult( PrintResult.PRINTED );
			          }
			          else {
			            LOGGER.warn("[IPPSPEC] workaround active: dontConsiderJobCompletedAsPrinted");
			          }
				}
				else {
					// Monitoring errors stop here and are only logged and sent as history, so
					// printResult keeps whatever the last poll set, e.g. DELIVERED if no state
					// change was seen, and print still reports it.
					try {
						if( ippConfig.printerDriver_delayJobMonitoring > 0) {
							LOGGER.info( "config option active: printerDriver_delayJobMonitoring" );
							LOGGER.info( String.format( "delay jobMonitoring %d ms", ippConfig.printerDriver_delayJobMonitoring ) );
							Thread.sleep( ippConfig.printerDriver_delayJobMonitoring );
						}
						
						state = State.MONITOR;
						monitorJob();
					}
					catch(Throwable e) {
						String msg = new StringBuilder()
							.append( "failed to monitor job #")
							.append( ippJob.getJobId() )
							.append(" ").append(e)
							.toString();
			            LOGGER.error( msg, e );
						sendHistoryMessageToFeedbackHandler(msg);
					}
				}
			}
			else {
				// A non-OK status drops the job, so getJob returns null, and the result is
				// DELIVERY_PROBLEM.
				state = State.ERROR;
				ippJob = null;
				String msg = "ipp request/printJobOperation failed: " + response;
				LOGGER.error( msg );
				sendHistoryMessageToFeedbackHandler(msg);
				setPrintResult( PrintResult.DELIVERY_PROBLEM );
			}
		}
		catch(IsStoppedException e) {
			// State is not set to ERROR here; it stays SUBMIT until print sets TERMINATED.
			String msg = String.format("send file to printer 'isStopped': %s", e.getMessage());
			LOGGER.warn( msg );
			sendHistoryMessageToFeedbackHandler(msg);
			setPrintResult( PrintResult.ABORTED );
		}
		catch(Throwable e) {
			// Any other submission failure, including errors from the feedback handler, ends as
			// DELIVERY_PROBLEM; a hex dump is written only for spec violations raised after a
			// response arrived.
			state = State.ERROR;
			String msg = new StringBuilder().append("DeliveryProblem: ").append(e.toString()).toString() ;
            LOGGER.error(msg, e); 
			sendHistoryMessageToFeedbackHandler(msg);
			setPrintResult( PrintResult.DELIVERY_PROBLEM );
			if( e instanceof IppSpecViolationException && response != null ) {
				response.hexDump();
			}
		}
		
		// Runs once after the try whichever branch set the result; it throws if printResult is
		// still null.
		sendPrintResultToFeedbackHandler();

		// The connection is closed before the state becomes TERMINATED, which reset needs before
		// the next job.
		close();

		LOGGER.info( String.format( "printing job '%s' finished", jobName ) );
		
		state = State.TERMINATED;
	}

	/**
	 * This method throws some exceptions 
	 * when get-job-attributes operation produces invalid-request-errors. 
	 * If the exceptions are ignored the monitor loops behaves as
	 * if the get-job-attributes operation worked fine and the
	 * previous job attributes are kept.
	 * @throws Exception
	 */
	protected void monitorJob() throws Exception {
        // loop counts polls and exceptions counts ignored spec violations; together they give the
        // failure rate, e.g. 3 of 12 polls is 25 % by integer division.
        long loop = 0;
        int exceptions = 0;
		LOGGER.info( "monitor " + ippJob );
		LOGGER.info( "jobMonitorSleep: " + jobMonitorSleep );
		
		if( ippConfig.printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation ) 
		{
			LOGGER.warn("config option active: printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation");
		}
		// Counts socket timeouts over the whole monitoring run, not only consecutive ones: four
		// are survived by reconnecting and the fifth is rethrown.
		int retries = 5;
		// Keeps Cancel-Job to one request; after it the loop goes on polling until the printer
		// reports a terminal state.
		boolean cancelJobOperationExecuted = false;
		while( true ) {
			try {
                loop++;
                // Exposes the current poll number through ippContext; it is set back to null only
                // when the loop ends by a terminal state.
                ippContext.jobMonitoringLoop = loop;
                if( LOGGER.isDebugEnabled() ) {
                  LOGGER.debug( "monitoring loop #" + loop );
                }
                if( logMonitoringLoopCycle ) {
                  LOGGER.info( "monitoring loop #" + loop );
                }
			try {
				getAndProcessJobAttributes();
			}
			catch(IppSpecViolationException e) {
				// With the flag set, up to ten spec violations are ignored and the eleventh ends
				// monitoring. An ignored poll leaves ippJob unchanged, so the checks below act on
				// the previous attributes.
				if( ippConfig.printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation ) {
					// handle some really odd spec violations
					exceptions++;
					LOGGER.info( "exception #"+exceptions );
					LOGGER.warn( e.getClass().getSimpleName() + ": " + e.getMessage() );
					LOGGER.warn( String.format( "%d of %d job-monitor-runs failed (%d %%)", exceptions, loop, (100 * exceptions /loop) ) );
					if( exceptions > 10 ) {
						throw new Exception( String.format( "GetJobAttributesOperation produced too many (%d) exceptions", exceptions ), e );
					}
					else {
						// ignore exception, from an algorithmic point of view it behaves as
						// if the operation worked fine and returned the previous job attributes
						LOGGER.info( "ignore Exception of GetJobAttributesOperation" );
					}
				}
				else {
					throw e;
				}
				
			}
            
			// getAndProcessJobAttributes has already reported the terminal state and set the
			// result, so nothing more is sent here.
			if( ippJob.isTerminated() ) {
				LOGGER.info( String.format("job #%d terminated", ippJob.getJobId() ));
				
				// The printer finished before the stop was seen, so the result stays PRINTED.
				if( printJobCommand.isStopped() && ippJob.isCompleted()) {
					LOGGER.warn( "'isStopped' detected too late" );
				}
				
				break;
			}
			else if( printJobCommand.isStopped() && !cancelJobOperationExecuted ) {
				// if job is terminated while trying to cancel job, the
				// driver-feedback for terminated job was set from getAndProcessJobAttributes.
				LOGGER.info( "PrintJobCommand isStopped");
				// CANCEL stays until print sets TERMINATED. A failed Cancel-Job is only sent as
				// history and polling goes on.
				state = State.CANCEL;
				LOGGER.info( "cancel job #" + ippJob.getJobId() );
				
				IppResponse response = cancelJobOperation(ippJob.getJobId());
				cancelJobOperationExecuted = true;
				
				LOGGER.info( "cancel-response: " + response );
				String msg = response.isSuccessfulOk() ? "job canceled" : "failed to cancel job: " + response.toString();
				LOGGER.info( msg );
				
				sendHistoryMessageToFeedbackHandler(msg);
			}
			} catch(SocketTimeoutException e) {
				// A timeout can come from either the poll or the Cancel-Job request; the
				// connection is reopened and the extra wait runs before the normal pause below.
				retries--;
				if( retries <= 0 ) {
					throw e;
				}
				else {
					LOGGER.warn( e.getClass().getName() + ": " + e.getMessage() );
					LOGGER.warn( "trying to close socket and reconnect");
					this.close();
					this.connect( true );
					Thread.sleep( jobMonitorSleep * 3 );
				}
			}
			// Pause between polls; a terminal state breaks out before it.
			Thread.sleep( jobMonitorSleep );
		}
        ippContext.jobMonitoringLoop = null;
        // Logged only when the loop ends normally; an exception thrown above skips this summary.
        if( exceptions > 0 ) {
          LOGGER.warn( String.format( "%d of %d job-monitor-loops failed (%d %%)", exceptions, loop, (100 * exceptions /loop) ) );
        }
	}
	
	/**
	 * Fetches the job's attributes into ippJob, then sends feedback only for values that changed
	 * since the last poll: printed pages, printed sheets, then either the state or, if the state
	 * is unchanged, the state reasons.
	 */
	protected void getAndProcessJobAttributes() throws Exception {
		IppResponse response = getJobAttributesOperation( ippJob.getJobId(), IppJob.ATTRIBUTE_NAMES);
		if( response.isSuccessfulOk()) {
			ippJob.updateAttributes(response);
		}
		else {
			// This status right after a seen cancel is taken as the job being gone. Any other
			// non-OK status throws a RuntimeException, which monitorJob's spec-violation tolerance
			// does not cover, so monitoring ends.
			if(	response.getStatusCode() == 0x0406	
					&& lastJobState == IppJobState.CANCELED.getCode() )
			{
				// harmless situation:
				// if a user cancels a job the printer can remove the job
				// before jobStateChanged to 'canceled' is recognized
				LOGGER.warn( 
						String.format(
								"job #%d's last state was 'canceled'. probably the job was completely removed from queue.", 
								ippJob.getJobId()) );
				
				// set last available data
				ippJob.updateAttributes(response);
			}
			else {
				throw new RuntimeException( "ipp request failed: " + response );
			}				
		}
		
		// Example: readings of 3, 3, 4 pages send setPrintedPages(3) and then setPrintedPages(4),
		// nothing for the repeat.
		if(	ippJob.getJobImpressionsCompleted() != null &&
				! ippJob.getJobImpressionsCompleted().equals(lastJobImpression) ) 
		{
			lastJobImpression = ippJob.getJobImpressionsCompleted();
			LOGGER.info( "jobImpressionsCompletedChanged: " + lastJobImpression );
			sendPrintedPagesToFeedbackHandler(lastJobImpression);
		}

		if(	ippJob.getJobMediaSheetsCompleted() != null &&
				! ippJob.getJobMediaSheetsCompleted().equals(lastJobMediaSheets) ) 
		{
			lastJobMediaSheets = ippJob.getJobMediaSheetsCompleted();
			LOGGER.info( "jobMediaSheetsCompletedChanged: " + lastJobMediaSheets );
			sendPrintedSheetsToFeedbackHandler(lastJobMediaSheets);
		}
		
		// A state change also stores the current reasons without sending them separately.
		// Completed gives PRINTED, aborted or canceled gives ABORTED; other states leave
		// printResult as it is.
		if( lastJobState != ippJob.getJobState() ) {
			lastJobState = ippJob.getJobState();
			lastJobStateReasons = ippJob.getJobStateReasons();
			LOGGER.info( "jobStateChanged: "+ippJob );
			sendHistoryMessageToFeedbackHandler("jobStateChanged: "+ippJob);
			if( ippJob.isCompleted() ) {
				setPrintResult( PrintResult.PRINTED );
			}
			else if( ippJob.isAborted() || ippJob.isCanceled() ) {
				setPrintResult( PrintResult.ABORTED );
			}
		}
		else if( ippJob.getJobStateReasons() != null 
				&& ! ippJob.getJobStateReasons().equals(lastJobStateReasons) ) {
			lastJobStateReasons = ippJob.getJobStateReasons();
			LOGGER.info( "jobStateReasonsChanged: "+lastJobStateReasons );
			sendHistoryMessageToFeedbackHandler("jobStateReasonsChanged: "+lastJobStateReasons);
		}
	}

	protected void sendPrintResultToFeedbackHandler() {
		LOGGER.info( "sendPrintResultToFeedbackHandler: " + printResult );
		// Guards against print reaching this point without any branch having set a result.
		if( printResult == null ) {
			throw new IllegalStateException("printResult must not be null");				
		}
		
		sendHistoryMessageToFeedbackHandler("print result: "+printResult.toString());
		
		try {
			// Maps each result to exactly one handler call; the final else is reached only by a
			// result with no mapping.
			if( printResult == PrintResult.PRINTED ) {
				printerDriverFeedbackHandler.setJobPrinted(jobLocator);
			}
			else if( printResult == PrintResult.ABORTED ) {
				printerDriverFeedbackHandler.setJobAborted(jobLocator);
			}
			else if( printResult == PrintResult.DELIVERED ) {
				printerDriverFeedbackHandler.setJobDelivered(jobLocator);
			}
			else if( printResult == PrintResult.DELIVERY_PROBLEM ) {
				printerDriverFeedbackHandler.setJobDeliveryProblem(jobLocator);
			}
			else if( printResult == PrintResult.FAILED ) {
				printerDriverFeedbackHandler.setJobFailed(jobLocator);
			}
			else {
				LOGGER.warn( String.format("no feedback mapping exists for printResult %s", printResult));
			}
		}
		catch(Exception e) {
			// Handler exceptions are wrapped as unchecked, so the helpers need no throws clause;
			// in print they end in the outer catch.
			throw new RuntimeException(e);
		}
	}
	
	protected void sendPrintedPagesToFeedbackHandler(int aPrintedPages) {
		try {
			printerDriverFeedbackHandler.setPrintedPages(jobLocator, aPrintedPages);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	protected void sendPrintedSheetsToFeedbackHandler(int aPrintedSheets) {
		try {
			printerDriverFeedbackHandler.setPrintedSheets(jobLocator, aPrintedSheets);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * History message to PrinterDriverFeedbackHandler.
	 * @param aMessage
	 */	
	protected void sendHistoryMessageToFeedbackHandler(String aMessage) {
		// Every history line of a job goes through here with the current jobLocator.
		try {
			printerDriverFeedbackHandler.addJobHistoryMessage( jobLocator, aMessage );
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	protected void sendFailedMessageToFeedbackHandler( String aMessage ) {
		LOGGER.info( "sendFailedMessageToFeedbackHandler" );
		try {
			// Sets the failed status directly, bypassing printResult, then adds the message as
			// history.
			printerDriverFeedbackHandler.setJobFailed(jobLocator);
			printerDriverFeedbackHandler.addJobHistoryMessage( jobLocator, aMessage );
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	/**
	 * The IsStoppedException thrown here reaches print's catch, which reports ABORTED without
	 * setting state ERROR.
	 */
	@Override
	protected void checkIfCopyMethodShouldStop() throws Exception {
		// check if request was canceled
		if( printJobCommand.isStopped() ) {
			LOGGER.warn("copying stream stopped -> close socket");
			close(); // abort print-job command and close connection
			throw new IsStoppedException("stream not completely copied");
		}
	}

	protected String makeJobName() {
		return jobLocator.getJobName();
	}

	/**
	 * Returns null before a submission succeeds, after a failed submission and after reset.
	 */
	public IppJob getJob() {
		return ippJob;
	}
	
	/**
	 * Resets driver state to IDLE
	 * (so that the driver instance can be used for the next job).
	 */
	public void reset() {
		LOGGER.info( "reset state" );
		// Only TERMINATED is cleared; IDLE is a no-op and any other state is logged and left as
		// is. printThread, jobLocator and printJobCommand are kept.
		if( state == State.IDLE ) {
			return;
		}
		if( state == State.TERMINATED ) {
			ippJob = null;
			lastJobState = -1;
			lastJobStateReasons = null;
			lastJobImpression = null;
			lastJobMediaSheets = null;
			printResult = null;
			state = State.IDLE;
		}
		else {
			LOGGER.error( "can not set state to IDLE in state " + state );
		}
	}
	
	/**
	 * Declared as an inner class, so each instance belongs to a driver instance.
	 */
	public class IsStoppedException extends Exception {
		private static final long serialVersionUID = 571191850741488490L;
		public IsStoppedException(String message) {
			super(message);
		}
	}
}

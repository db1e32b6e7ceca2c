/*
 * Wraps another job handler and forwards the job operations to it, timing most calls with the
 * monitoring service of the spooler passed to the constructor. A timed call opens an execution
 * point under a fixed label such as "job-handler.commit" with a description, usually the job
 * locator's text or "NULL". It then calls the wrapped handler and closes the point in a finally
 * block, so failed calls are measured too and their exceptions still reach the caller. Return
 * values come straight from the wrapped handler. Start, stop, listener registration, the index
 * event queue setter and the queue check are forwarded without timing.
 */
package com.lh.spooler.workflow;

import com.lh.scope.ScopeCallBackInt;
import com.lh.scope.ScopeInt;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.prevayler.InfoJobQueueItem;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import de.welreren.spooler.monitor.ExecutionPoint;
import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.ws.search.IndexEventQueue;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Decorator for a job handler that measures the execution time of its calls
 * with the spooler's monitoring service
 */
public class JobHandlerMonitored extends AbstractJobHandler 
{
	private static final Logger log = Logger.getLogger("spooler.job-handler-monitored");
	
	/**
	 * Wrapped handler that does the real work; it is set once in the constructor and used by every
	 * forwarding method, so a null here makes any call fail with a NullPointerException.
	 */
	private AbstractJobHandler service;

	/**
	 * The spooler goes to the superclass, and getMonitoring later reads the inherited spooler
	 * field to reach the monitoring service, so the timing comes from this spooler and not from
	 * the wrapped handler.
	 */
	public JobHandlerMonitored (SpoolerInt aSpooler, AbstractJobHandler aService) 
	{
		super(aSpooler);
		
		this.service = aService;
	}	
	
	/**
	 * Starts the wrapped handler first; "started" is logged only if that call returns without
	 * throwing, and the start itself is not timed.
	 */
	public void start ()
		throws Exception
	{
		service.start();

		log.info("started");		
	}
	/**
	 * Stops the wrapped handler and then logs; unlike start it declares no checked exception and
	 * is not timed.
	 */
	public void stop ()
	{
		service.stop();
		
		log.info("stopped");
	}

	/**
	 * Looked up on every call rather than cached, so each timer start and stop asks the spooler
	 * for its current monitoring service.
	 */
	private MonitoringService getMonitoring ()
	{
		return spooler.getMonitoringService();
	}

	/**
	 * Protected hook forwarded to the wrapped handler's own doRemoveJob; a null locator is still
	 * forwarded and only described as "NULL" in the timer.
	 */
	protected void doRemoveJob (JobLocator aJobLocator)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.do-remove", (aJobLocator != null) ? aJobLocator.toString() : "NULL" );
		// The timer opened above is closed in finally, so a delegate exception still ends the
		// measurement before it propagates; the same pattern repeats in the timed methods below.
		try {
			service.doRemoveJob(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	/**
	 * Goes through the two-argument form with a null message, so the call is timed once under
	 * "job-handler.abort" with just the locator as description.
	 */
	public void abortJob (JobLocator aJobLocator)
		throws Exception		
	{
		abortJob(aJobLocator, null);		
	}

	public void abortJob (JobLocator aJobLocator, String aMesssage)
		throws Exception		
	{
		// Builds the description in steps: for a locator whose text is L and the message "disk
		// full" it becomes "L, message[disk full]", while a null message leaves just L.
		String description = (aJobLocator != null) ? aJobLocator.toString() : "NULL";
		if (aMesssage != null) {
			description += ", message[" + aMesssage + "]";
		}
		
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.abort", description );
		try {
			service.abortJob(aJobLocator, aMesssage);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}
	
	/**
	 * No job is known yet, so the timer gets an empty description; the locator the wrapped handler
	 * returns is passed back unchanged once the finally block has stopped the timer.
	 */
	public JobLocator activateNextInfoJob ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.activate-next-ij", "");
		try {
			return service.activateNextInfoJob();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void commitJob (JobLocator aJobLocator, File aFile, Map aVars)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.commit", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.commitJob(aJobLocator, aFile, aVars);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public JobLocator createJob (InputInterfaceJobID aInterfaceJobID)
		throws Exception
	{
		// Unlike the locator-based methods, the interface job ID is not null-checked: getName is
		// called before the timer starts, so a null ID throws a NullPointerException and never
		// reaches the wrapped handler.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.create", aInterfaceJobID.getName());
		try {
			return service.createJob(aInterfaceJobID);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void addJobErrorMessage (JobLocator aJobLocator, String aMessage)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.contains", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.addJobErrorMessage(aJobLocator, aMessage);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void addJobHistoryMessage (JobLocator aJobLocator, String aMessage)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.add-history", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.addJobHistoryMessage(aJobLocator, aMessage);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public JobLocator createJobChild (JobLocator aJobLocator, File aFile, List aAllowedTaskNames, String aStandartTaskName)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.create-child", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
 			return service.createJobChild(aJobLocator, aFile, aAllowedTaskNames, aStandartTaskName);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public JobLocator createJobClone (JobLocator aJobLocator, Map aVars)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.create-clone", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.createJobClone(aJobLocator, aVars);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public Collection getInfoJobLocatorsToResumeExecution ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-ij-to-resume-execution", "");
		try {
			return service.getInfoJobLocatorsToResumeExecution();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public SpoolJob getJob (JobLocator aJobLocator)
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-job", (aJobLocator != null) ? ((aJobLocator != null) ? aJobLocator.toString() : "NULL") : "NULL" );
		try {
			return service.getJob(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public JobLocator getJobLocator (InputInterfaceJobID aInterfaceJobID)
		throws Exception
	{
		// As in createJob, getName is evaluated before timing starts, so the ID must be non-null
		// for the lookup to reach the wrapped handler.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-job-locator", aInterfaceJobID.getName());
		try {
			return service.getJobLocator(aInterfaceJobID);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public boolean contains (JobLocator aJobLocator)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.contains", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.contains(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public List getJobLocators (int aOffset, int aNumberOfRecords)
		throws Exception
	{
		// The offset and record count are not put into the description; the two getJobLocators
		// forms differ in the timer only by label, "-offset" marking the paged one.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-locators-offset", "");
		try {
			return service.getJobLocators(aOffset, aNumberOfRecords);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public List getJobLocators ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-locators", "");
		try {
			return service.getJobLocators();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public String getJobVariable (JobLocator aJobLocator, String aName)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-variable", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.getJobVariable(aJobLocator, aName);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public Map getJobVariables (JobLocator aJobLocator, String[] aNames)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-variables", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.getJobVariables(aJobLocator, aNames);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}

	public FilterableInt getJobViewFilterable (JobLocator aJobLocator)
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-filterable-view", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.getJobViewFilterable(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public int getJobsNumber ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-jobs-number", "");
		try {
			return service.getJobsNumber();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public Long getNextID (String aNameSpace)
		throws Exception
	{
		// The namespace itself serves as the description, so timings for different namespaces can
		// be told apart.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.next-id", aNameSpace);
		try {
			return service.getNextID(aNameSpace);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}
	
	public Collection getUncommitedInfoJobLocators ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-uncommited-ij", "");
		try {
			return service.getUncommitedInfoJobLocators();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void passivateInfoJob (JobLocator aJobLocator, String aQueueName)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.passivate-ij", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.passivateInfoJob(aJobLocator, aQueueName);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void passivateRepeatedInfoJob (JobLocator aJobLocator)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.passivate-repeated-ij", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try{
			service.passivateRepeatedInfoJob(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}
	
	public JobLocator repeatJob (JobLocator aJobLocator, String aPrinterID, long aPageFrom, long aPageTo, boolean aIsPrinterFixed)
		throws Exception
	{
		// The two repeatJob overloads are timed under separate labels, "job-handler.repeat" for
		// the page-range form and "job-handler.repeat-vars" for the variables form; printer and
		// page arguments stay out of the description.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.repeat", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try{
			return service.repeatJob(aJobLocator, aPrinterID, aPageFrom, aPageTo, aIsPrinterFixed);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public JobLocator repeatJob (JobLocator aJobLocator, String printerID, boolean isPrinterFixed, Map<String,String> aVariables)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.repeat-vars", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			return service.repeatJob(aJobLocator, printerID, isPrinterFixed, aVariables);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void scheduleJobToProcess (JobLocator aJobLocator)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.schedule-to-process", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.scheduleJobToProcess(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void setInfoJobComplete (JobLocator aJobLocator, String aQueueName)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.set-ij-complete", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.setInfoJobComplete(aJobLocator, aQueueName);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void setJobState (JobLocator aJobLocator, Integer aJobState)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.set-state", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.setJobState(aJobLocator, aJobState);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void setJobVariable (JobLocator aJobLocator, String aName, String aValue)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.set-variable", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.setJobVariable(aJobLocator, aName, aValue);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void setJobVariables (JobLocator aJobLocator, Map aVars)
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.set-variables", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.setJobVariables(aJobLocator, aVars);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void removeJob (JobLocator aJobLocator)
	{
		// removeJob and removeJobWithDelay declare no checked exception, so only unchecked
		// failures from the wrapped handler pass through the finally block to the caller.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.remove", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.removeJob(aJobLocator);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void removeJobWithDelay (JobLocator aJobLocator, long aDelay)
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.remove-with-delay", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			// The delay value is passed through untouched and is not recorded in the timer
			// description.
			service.removeJobWithDelay(aJobLocator, aDelay);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void reportSystemError (JobLocator aJobLocator, String aMessage, Throwable aError)
	{
		// Reporting an error is itself timed; the message and error object are only forwarded, not
		// logged here.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.report-system-error", (aJobLocator != null) ? aJobLocator.toString() : "NULL");
		try {
			service.reportSystemError(aJobLocator, aMessage, aError);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}
		
	public void resumeExecution ()
		throws Exception
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.resume-execution", "");
		try {
			service.resumeExecution();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}
	
	public void initJobScope (ScopeInt aScope, ScopeCallBackInt aCallBackInterface)
	{
		// Scope operations have no job locator at hand, so they are timed with an empty
		// description.
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.init-job-scope", "");
		try {
			service.initJobScope(aScope, aCallBackInterface);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	public void cancelJobScopeLoading (ScopeInt aScope)
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.cancel-job-scope-loading", "");
		try {
			service.cancelJobScopeLoading(aScope);
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}		
	}
	
	public int getEventQueueSize ()
	{
		ExecutionPoint p = getMonitoring().startExecutionTimer("job-handler.get-event-queue-size", "");
		try {
			// The size is read from the wrapped handler first; the finally block then stops the
			// timer before the value reaches the caller.
			return service.getEventQueueSize();
		}
		finally {
			getMonitoring().stopExecutionTimer(p);
		}
	}

	/**
	 * Forwarded without timing, so setting the index event queue never touches the monitoring
	 * service.
	 */
	@Override
	public void setIndexEventQueue(IndexEventQueue aIndexEventQueue)
	{
		service.setIndexEventQueue(aIndexEventQueue);
	}

	/**
	 * Listeners are kept by the wrapped handler, not by this wrapper; the matching remove methods
	 * below go to the same place.
	 */
	public void addSpoolJobEventListener (SpoolJobEventListenerInt aListener)
	{
		service.addSpoolJobEventListener(aListener);
	}

	public void removeSpoolJobEventListener (SpoolJobEventListenerInt aListener)
	{
		service.removeSpoolJobEventListener(aListener);
	}
	
	public void addInfoJobEventListener (InfoJobEventListenerInt aListener)
	{
		service.addInfoJobEventListener(aListener);
	}

	public void removeInfoJobEventListener (InfoJobEventListenerInt aListener)
	{
		service.removeInfoJobEventListener(aListener);
	}

	
	/**
	 * Forwarded without a timer, unlike the other queue and locator queries of this class.
	 */
	public List<InfoJobQueueItem> checkInfoJobProcessingQueue ()
		throws Exception
	{
		return service.checkInfoJobProcessingQueue();
	}
}

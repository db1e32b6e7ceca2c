/*
 * Wraps another job handler and forwards every call to it, with a cache in front of getJobLocator
 * that maps input-interface job IDs to locators. Misses are cached too, as the NULL_LOCATOR
 * marker, so repeated lookups for unknown IDs don't reach the wrapped handler. Entries leave the
 * cache on start and stop, when a job is created for the ID, when doRemoveJob runs for the
 * matching locator, or when the 5000-entry limit trims it. Every method not named here passes its
 * arguments and result through unchanged.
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

import de.welreren.spooler.ws.search.IndexEventQueue;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JobHandlerCached extends AbstractJobHandler {

	private static final Logger log = Logger.getLogger("spooler.job-handler-cached");
	
	/**
	 * The wrapped handler holds all job state; this class changes it only through forwarded calls.
	 */
	private AbstractJobHandler service;
	
	/**
	 * Once 5000 entries are held, the next put trims the map to 3333 before adding (the trim bound
	 * is 5000 - 5000/3 = 3334).
	 */
	private InputInterfaceJobIDCache inputInterfaceCache = new InputInterfaceJobIDCache(5000);
	
	public JobHandlerCached(SpoolerInt aSpooler, AbstractJobHandler aService) {
		super(aSpooler);
		this.service = aService;
	}
	
	@Override
	public void start() throws Exception {
		// Cleared before the wrapped handler starts, so no locator cached in an earlier run
		// survives a restart.
		inputInterfaceCache.reset();
		service.start();
		log.info("started");
	}
	
	@Override 
	public void stop() {
		// Cleared here too, so no locator cached while running is answered from memory after stop.
		inputInterfaceCache.reset();
		service.stop();
		log.info("stopped");
	}
	
	@Override
	public JobLocator getJobLocator(InputInterfaceJobID aInterfaceJobID) throws Exception {
		// A null here means the ID was never looked up or was evicted; the marker means the
		// service has already answered null.
		JobLocator result = inputInterfaceCache.get(aInterfaceJobID);
		if (result == null) {
			// Lookup and store are separate locked calls, so two threads that miss the same ID
			// both ask the service, and the later put wins.
			result = service.getJobLocator(aInterfaceJobID);
			// The service's answer is cached either way; a null is stored as the marker because a
			// map get can't tell a stored null from a missing key.
			if (result != null)
				inputInterfaceCache.put(aInterfaceJobID, result);
			else inputInterfaceCache.put(aInterfaceJobID, InputInterfaceJobIDCache.NULL_LOCATOR);
		}
		// Turns the marker back into null, so callers get the same result as from the wrapped
		// handler.
		result = InputInterfaceJobIDCache.NULL_LOCATOR.equals(result) ? null : result;
		return result;
	}
	
	@Override
	protected void doRemoveJob(JobLocator aJobLocator) throws Exception {
		// The wrapped handler removes the job first; if it throws, the cache entry stays in place.
		service.doRemoveJob(aJobLocator);
		if (aJobLocator != null) {
			// The cache has no key by locator, so find scans a copy of all entries for the first
			// one whose value equals the info-job locator, and only that ID is dropped.
			InputInterfaceJobID id = inputInterfaceCache.find(aJobLocator.getInfoJobLocator());
			if (id != null)
				inputInterfaceCache.remove(id);
		}
	}
	
	@Override
	public boolean contains(JobLocator aJobLocator) throws Exception {
		// Not served from the cache; the wrapped handler is asked every time.
		return service.contains(aJobLocator);
	}
	
	@Override
	public void abortJob(JobLocator aJobLocator) throws Exception {
		service.abortJob(aJobLocator);
	}
	
	@Override
	public void abortJob(JobLocator aJobLocator, String aMessage) throws Exception {
		service.abortJob(aJobLocator,aMessage);
	}
	
	@Override
	public JobLocator activateNextInfoJob() throws Exception {
		return service.activateNextInfoJob();
	}
	
	@Override
	public void addJobErrorMessage(JobLocator aJobLocator, String aMessage) throws Exception {
		service.addJobErrorMessage(aJobLocator,aMessage);
	}
	
	@Override
	public void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception {
		service.addJobHistoryMessage(aJobLocator,aMessage);
	}
	
	@Override
	public void commitJob(JobLocator aJobLocator, File aFile, Map aVars) throws Exception {
		service.commitJob(aJobLocator,aFile,aVars);
	}
	
	/**
	 * Any cached entry for the ID, including a negative one, is dropped once the job is created,
	 * so the next lookup asks the service again.
	 */
	@Override
	public JobLocator createJob(InputInterfaceJobID aInterfaceJobID) throws Exception {
		JobLocator result = service.createJob(aInterfaceJobID);
		// Runs only after the service has created the job; if createJob throws, a cached marker
		// for the ID stays, and getJobLocator keeps returning null for it.
		inputInterfaceCache.remove(aInterfaceJobID);
		return result;
	}
	
	@Override
	public JobLocator createJobChild(JobLocator aJobLocator, File aFile, List aAllowedTaskNames, String aStandartTaskName) throws Exception {
		return service.createJobChild(aJobLocator,aFile,aAllowedTaskNames,aStandartTaskName);
	}
	
	@Override
	public JobLocator createJobClone(JobLocator aJobLocator, Map aVars) throws Exception { 
		return service.createJobClone(aJobLocator,aVars);
	}
	
	@Override
	public Collection getInfoJobLocatorsToResumeExecution() throws Exception {
		return service.getInfoJobLocatorsToResumeExecution();
	}
	
	@Override
	public SpoolJob getJob(JobLocator aJobLocator) {
		return service.getJob(aJobLocator);
	}
	
	@Override
	public List getJobLocators(int aOffset, int aNumberOfRecords) throws Exception {
		return service.getJobLocators(aOffset,aNumberOfRecords);
	}
	
	@Override
	public List getJobLocators() throws Exception {
		return service.getJobLocators();
	}
	
	@Override
	public String getJobVariable(JobLocator aJobLocator, String aName) throws Exception {
		return service.getJobVariable(aJobLocator,aName);
	}
	
	@Override
	public Map getJobVariables(JobLocator aJobLocator, String[] aNames) throws Exception {
		return service.getJobVariables(aJobLocator,aNames);
	}
	
	@Override
	public FilterableInt getJobViewFilterable(JobLocator aJobLocator) {
		return service.getJobViewFilterable(aJobLocator);
	}
	
	@Override
	public int getJobsNumber() throws Exception {
		return service.getJobsNumber();
	}
	
	@Override
	public Long getNextID(String aNameSpace) throws Exception {
		return service.getNextID(aNameSpace);
	}
	
	@Override
	public Collection getUncommitedInfoJobLocators() throws Exception {
		return service.getUncommitedInfoJobLocators();
	}
	
	@Override
	public void passivateInfoJob(JobLocator aJobLocator, String aQueueName) throws Exception {
		service.passivateInfoJob(aJobLocator,aQueueName);
	}

	@Override
	public void passivateRepeatedInfoJob(JobLocator aJobLocator) throws Exception {
		service.passivateRepeatedInfoJob(aJobLocator);
	}

	@Override
	public JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, long aPageFrom, long aPageTo, boolean aIsPrinterFixed) throws Exception {
		return service.repeatJob(aJobLocator,aPrinterID,aPageFrom,aPageTo,aIsPrinterFixed);
	}
	
	@Override
	public void scheduleJobToProcess(JobLocator aJobLocator) throws Exception {
		service.scheduleJobToProcess(aJobLocator);
	}
	
	@Override
	public void setInfoJobComplete(JobLocator aJobLocator, String aQueueName) throws Exception {
		service.setInfoJobComplete(aJobLocator,aQueueName);
	}
	
	@Override 
	public void setJobState(JobLocator aJobLocator, Integer aJobState) throws Exception {
		service.setJobState(aJobLocator,aJobState);
	}

	@Override
	public void setJobVariable(JobLocator aJobLocator, String aName, String aValue) throws Exception {
		service.setJobVariable(aJobLocator,aName,aValue);
	}
	
	@Override
	public void setJobVariables(JobLocator aJobLocator, Map aVars) throws Exception {
		service.setJobVariables(aJobLocator,aVars);
	}

	@Override
	public void removeJob(JobLocator aJobLocator) {
		// Forwarded as is; the cache entry for this job is dropped only when this class's own
		// doRemoveJob runs.
		service.removeJob(aJobLocator);
	}
	
	@Override
	public void removeJobWithDelay(final JobLocator aJobLocator, final long aDelay) {
		service.removeJobWithDelay(aJobLocator,aDelay);
	}

	@Override
	public void reportSystemError(JobLocator aJobLocator,String aMessage, Throwable aError) {
		service.reportSystemError(aJobLocator,aMessage,aError);
	}

	@Override
	public void resumeExecution() throws Exception {
		service.resumeExecution();
	}

	@Override
	public void initJobScope(ScopeInt aScope, ScopeCallBackInt aCallBackInterface) {
		service.initJobScope(aScope,aCallBackInterface);
	}

	@Override
	public void cancelJobScopeLoading(ScopeInt aScope) {
		service.cancelJobScopeLoading(aScope);
	}

	@Override
	public int getEventQueueSize() {
		return service.getEventQueueSize();
	}

	@Override
	public void setIndexEventQueue(IndexEventQueue aIndexEventQueue) {
		service.setIndexEventQueue(aIndexEventQueue);
	}

	@Override
	public void addSpoolJobEventListener(SpoolJobEventListenerInt aListener) {
		service.addSpoolJobEventListener(aListener);
	}

	@Override
	public void removeSpoolJobEventListener(SpoolJobEventListenerInt aListener) {
		service.removeSpoolJobEventListener(aListener);
	}

	@Override
	public void addInfoJobEventListener(InfoJobEventListenerInt aListener) {
		service.addInfoJobEventListener(aListener);
	}

	@Override
	public void removeInfoJobEventListener(InfoJobEventListenerInt aListener) {
		service.removeInfoJobEventListener(aListener);
	}

	@Override
	public List<InfoJobQueueItem> checkInfoJobProcessingQueue() throws Exception {
		return service.checkInfoJobProcessingQueue();
	}

	@Override
	public JobLocator repeatJob(JobLocator aJobLocator, String printerID,
			boolean isPrinterFixed, Map<String,String> aVariables) throws Exception {
		// As with the ranged repeatJob above, the new job's locator comes straight from the
		// service and is not added to the ID cache.
		return service.repeatJob(aJobLocator,printerID,isPrinterFixed,aVariables);
	}

}

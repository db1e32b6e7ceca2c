package com.lh.spooler.workflow;

import com.lh.scope.ScopeCallBackInt;
import com.lh.scope.ScopeInt;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.prevayler.InfoJobQueueItem;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Handles the print job processing.
 */
public interface JobHandlerInt {
	
	/** Creates new job. */
	public JobLocator createJob(InputInterfaceJobID aInterfaceJobID) throws Exception;
	
	/**	Commits a job, means: all stuff is transfered 
	 *	and it's ready to be processed by tasks.
	 *
	 * @param aJobLocator the locator of commit-ed job.
	 * @param aContentFile the command and the content file containing data for the print job. May be null.
	 * @param aArgumentsMap map containing arguments to process, 
	 * for example the name of tasks and subtasks. May be null.
	 */
	public void commitJob(JobLocator aJobLocator,File aContentFile, Map aArgumentsMap) throws Exception;

	/** Activates next info-job on the processing queue.
	 * @return JobLocator of the new Job, null if there isn't any info-job on the activate queue
     */
	public JobLocator activateNextInfoJob() throws Exception;
	
	/** Passivate info-job that was taken with activateNextInfoJob(), but due to some more information isn't ready to "transfer" data for it.
	 * @param aJobLocator locator of the job to passivate.
	 * @param aQueueName queue name the job was taken from. 
     */
	public void passivateInfoJob(JobLocator aJobLocator, String aQueueName) throws Exception;
	

	/**	Passivate recovered info-job that was taken with activateNextInfoJob(), 
	 * but due to some more information isn't ready to "transfer" data for it.
	 * @param aJobLocator locator of the job to passivate.
     */
	public void passivateRepeatedInfoJob(JobLocator aJobLocator) throws Exception;

	
	/** Set's the flag for the info job, that the execution of info job is completed. 
	 */
	public void setInfoJobComplete(JobLocator aJobLocator, String aQueueName) throws Exception;

	/** Returns locators of all info-jobs that awaits execution after
	 *	context lost due crash or restart. */
	public Collection getInfoJobLocatorsToResumeExecution() throws Exception;
	
	/** Returns locators of jobs were created but not finished yet. */
	public Collection getUncommitedInfoJobLocators() throws Exception;
	
	/** Resumes not finished jobs.
     */
	public void resumeExecution() throws Exception;
	
	/** Schedules the job to be processed.
	 * @param aJobLocator a locator of the job to process.
     */
	public void scheduleJobToProcess(JobLocator aJobLocator) throws Exception;

	/** Reports a system error.
	 */
	public void reportSystemError(JobLocator aJobLocator, String aErrorType,Throwable aThrowable);

	/** Aborts the subprint-job. 
	 * @param aJobLocator the id of the job to be aborted.
	 */
	public void abortJob(JobLocator aJobLocator) throws Exception;

	/** Aborts the subprint-job and adds an error message.
	 * @param aJobLocator the id of the job to be aborted.
	 * @param aMessage the error message to be added.
     */
	public void abortJob(JobLocator aJobLocator, String aMessage) throws Exception;
	
	/** Repeat the previously rendered print job (only pages specified by range).
	 * @param aJobLocator the locator of the print job.
	 * @param aPrinterID the ID of the printer.
	 * @param aPageFrom page range from this page.
	 * @param aPageTo page range to this page.
     */
	public JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, long aPageFrom, long aPageTo, boolean aIsPrinterFixed) throws Exception;

	/** Repeat the previously rendered print job (all pages).
	 * @param aJobLocator the locator of the print job.
	 * @param aPrinterID the ID of the printer.
	 * @param aIsPrinterFixed indicates that the printer is fixed and one has no choice to swap the printer.
	 * @param aVariables variables to set to new job
     */
	public JobLocator repeatJob(JobLocator aJobLocator, String aPrinterID, boolean aIsPrinterFixed, Map<String,String> aVariables) throws Exception;

	/** Removes completely the print job from the job handler.
	 */
	public void removeJob(JobLocator aJobLocator);

	/** Helper method to remove job with a delay.
	 */
	public void removeJobWithDelay(JobLocator aJobLocator, long aDelay);

	/** Creates a clone of the print job.
	 * @param aJobID print job locator to be cloned.
	 * @param variables to be set for the cloned print job as a Map implementation.
	 */
	public JobLocator createJobClone(JobLocator aJobID, Map variables) throws Exception;
	
	/**	Creates a child-job.
	 * @param aParentLocator The locator of the parent print job.
	 * @param aContentFile File containing data of the print job. 
	 * @param aAllowedTaskNames names of tasks that are allowed to be executed.
	 * @param aTaskName the name of the task to be executed as the first one.
	 * @return locator of the child job.
	 */
	public JobLocator createJobChild(JobLocator aParentLocator, File aContentFile, List aAllowedTaskNames, String aTaskName) throws Exception;

	/** Set job's custom variables.
	 * @param aJobLocator Identifies the job.
	 * @param aVariables The map of new variables to be set.
	 **/
	public void setJobVariables(JobLocator aJobLocator, Map aVariables) throws Exception;
	
	/** Sets a value for a job-variable.
	 * @param aJobLocator identifies the job.
	 * @param aName name the variable.
	 * @param aValue value to be set.
     */
	public void setJobVariable(JobLocator aJobLocator, String aName, String aValue) throws Exception;
	
	/** Returns Job's variable's map.
	 */
	public Map getJobVariables(JobLocator aJobLocator, String[] aNames) throws Exception;
	
	/** Get's value of job-variable 
	 */
	public String getJobVariable(JobLocator aJobLocator, String aName) throws Exception;

	/** Retrieves a job.
	 */ 
	public SpoolJob getJob(JobLocator aJobLocator);
	
	/** Returns a Filterable that gives access to the job view.
	 */	
	public FilterableInt getJobViewFilterable(JobLocator aJobLocator);

	/** Returns a sum of all jobs
	 */
	public int getJobsNumber() throws Exception;
	
	/** Returns the locator of the job created for the given input-interface job ID.
	 */
	public JobLocator getJobLocator(InputInterfaceJobID aInterfaceJobID) throws Exception;
	
	/** Returns locators of jobs starting from the given offset up to the given size.
	 */
	public List getJobLocators(int offset,int size) throws Exception;
	
	/** Returns locators of all jobs.
	 */
	public List getJobLocators() throws Exception;
	
	/** Does the job-handler contains job with the given locator.
	 */
	public boolean contains(JobLocator aJobLocator) throws Exception;
	
	/** Returns a next free id in the given name space.<br>
     */
	public Long getNextID(String aNameSpace) throws Exception;
	
	/** Sets a state for the given job.<br>
     */
	public void setJobState(JobLocator aJobLocator, Integer aState) throws Exception;
	
	/** Adds an error message to the job (job errors).<br>
     */
	public void addJobErrorMessage(JobLocator aJobLocator, String aMessage) throws Exception;
	
	/** Adds a history message to the job.<br>
     */
	public void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) throws Exception; 
	
	/** Starts the job handler.
	 */
	public void start() throws Exception;
	
	/** Stops the job handler.
	 */
	public void stop();
	
	/** Initialize a scope for the job.
	 * @param aScope scope to be loaded into.
	 * @param aCallback call-back implementation to be notified about the result.
	 */
	public void initJobScope(ScopeInt aScope, ScopeCallBackInt aCallback);
	
	/** Cancels loading of the scope.
	 */
	public void cancelJobScopeLoading(ScopeInt aScope);
	
	/** Returns a number of events waiting to be processed.
	 */
	public int getEventQueueSize();
	
	/** Returns info jobs waiting for processing as a List of {@link InfoJobQueueItem} elements.
	 */
	public List<InfoJobQueueItem> checkInfoJobProcessingQueue() throws Exception;
	
}

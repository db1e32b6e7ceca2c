package com.lh.spooler.workflow;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.input.InputInterfaceJobID;

import java.io.File;
import java.util.Map;

/**
 * Util class for an easier access to JobHandler
 */
public class JobHandlerUtil 
{
	/**
	 * Creates new job and commits it with the given file and variables
	 * @param aInterfaceJobID	InterfaceJobID to use for job creation
	 * @param aFile				file used to commit job
	 * @param aVars				variables to assign to job as map
	 * @return created job locator
	 * @throws Exception		On any error
	 */
	public static JobLocator createNewJob (InputInterfaceJobID aInterfaceJobID, File aFile, Map aVars)
		throws Exception
	{
		// The job must exist before it can be committed, so creation comes first. If commitJob
		// throws, the created job is left uncommitted and its locator is not returned to the
		// caller.
		JobLocator job = Spooler.getSpoolerInstance().getJobHandler().createJob(aInterfaceJobID);
		// Looks up the spooler's handler again rather than reusing the first result; both calls go
		// to whatever handler the spooler instance returns at that moment.
		Spooler.getSpoolerInstance().getJobHandler().commitJob(job, aFile, aVars);
		return job;
	}
	
	/**
	 * Sets value to a variable with given name for the job
	 * @param aJob				job to set variable to
	 * @param aName				name of the variable
	 * @param aValue			value of the variable
	 * @throws Exception		On any error
	 */
	public static void setJobVariable (SpoolJob aJob, String aName, String aValue)
		throws Exception
	{
		// aJob must not be null, because its locator is read before the handler is called.
		Spooler.getSpoolerInstance().getJobHandler().setJobVariable(aJob.getJobLocator(), aName, aValue);
	}

	/**
	 * Sets value to a variable with given name for the job
	 * @param aJobLocator		locator of the job to set variable to
	 * @param aName				name of the variable
	 * @param aValue			value of the variable
	 * @throws Exception		On any error
	 */
	public static void setJobVariable (JobLocator aJobLocator, String aName, String aValue)
		throws Exception
	{
		Spooler.getSpoolerInstance().getJobHandler().setJobVariable(aJobLocator, aName, aValue);
	}


	/**
	 * Sets values to the variables contained in given map for the job
	 * @param aJob 				job to set variable to
	 * @param aVars				map containing variable values (Map<String,String>)
	 * @throws Exception		On any error
	 */
	public static void setJobVariables (SpoolJob aJob, Map aVars)
		throws Exception
	{
		// Converts the job to its locator and routes through the locator overload, so both
		// variants end at the same handler call.
		setJobVariables (aJob.getJobLocator(), aVars);
	}
	
	/**
	 * Sets values to the variables contained in given map for the job
	 * @param aJobLocator		locator of the job to set variable to
	 * @param aVars				map containing variable values (Map<String,String>)
	 * @throws Exception		On any error
	 */
	public static void setJobVariables (JobLocator aJobLocator, Map aVars)
		throws Exception
	{
		Spooler.getSpoolerInstance().getJobHandler().setJobVariables(aJobLocator, aVars);
	}
	
	/**
	 * Sets state to the given job
	 * @param aJob 				job to set state to
	 * @param aState			state to set to
	 * @throws Exception		On any error
	 */
	public static void setJobState (SpoolJob aJob, Integer aState)
		throws Exception
	{
		// aJob must not be null; it is reduced to its locator before delegating.
		setJobState (aJob.getJobLocator(), aState);		
	}

	/**
	 * Sets state to the given job
	 * @param aJobLocator		locator of the job to set state to
	 * @param aState			state to set to
	 * @throws Exception		On any error
	 */
	public static void setJobState (JobLocator aJobLocator, Integer aState)
		throws Exception
	{
		Spooler.getSpoolerInstance().getJobHandler().setJobState(aJobLocator, aState);		
	}

	/**
	 * Adds entry the history of processing
	 * @param aJobLocator		job locator
	 * @param aMessage			entry message
	 * @throws Exception		On any error
	 */
	public static void addJobHistoryMessage (JobLocator aJobLocator, String aMessage)
		throws Exception
	{
		Spooler.getSpoolerInstance().getJobHandler().addJobHistoryMessage(aJobLocator, aMessage);
	}
	
	/**
	 * Adds entry the history of processing
	 * @param aJob				SpoolJob to add entry
	 * @param aMessage			entry message
	 * @throws Exception		On any error
	 */
	public static void addJobHistoryMessage (SpoolJob aJob, String aMessage)
		throws Exception
	{
		// aJob must not be null; it is reduced to its locator before delegating.
		addJobHistoryMessage(aJob.getJobLocator(), aMessage);
	}

	/**
	 * Adds error message to the job
	 * @param aJob				SpoolJob to add error message
	 * @param aMessage			error message
	 * @throws Exception		On any error
	 */
	public static void addJobErrorMessage (SpoolJob aJob, String aMessage)
		throws Exception
	{
		// aJob must not be null, because its locator is read before the handler is called.
		Spooler.getSpoolerInstance().getJobHandler().addJobErrorMessage(aJob.getJobLocator(), aMessage);
	}

	/**
	 * Adds error message to the job
	 * @param aJobLocator		job locator
	 * @param aMessage			error message
	 * @throws Exception		On any error
	 */
	public static void addJobErrorMessage (JobLocator aJobLocator, String aMessage)
		throws Exception
	{
		Spooler.getSpoolerInstance().getJobHandler().addJobErrorMessage(aJobLocator, aMessage);
	}

	/**
	 * Returns job for given locator
	 * @param aJobLocator		locator as JobLocator instance
	 * @return selected job
	 */	
	public static SpoolJob getJob (JobLocator aJobLocator)
	{
		// Unlike the setters, this declares no checked exception, matching the handler's getJob.
		return Spooler.getSpoolerInstance().getJobHandler().getJob(aJobLocator);
	}
}

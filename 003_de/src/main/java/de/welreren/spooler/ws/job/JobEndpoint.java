package de.welreren.spooler.ws.job;

import java.io.Serializable;
import java.util.Collection;

/**
 * endpoint of a job with its attached data and logs
 */
public class JobEndpoint implements Serializable {

	/**
	 * Serializable so it can be sent as a web-service result. It holds the job, one data entry and
	 * a collection of log entries, all of which may be null.
	 */
	private static final long serialVersionUID = 1L;
	
	private JobEnumeration job;
	private JobEndpointData jobData;
	private Collection<JobEndpointData> jobLogs;
	
	/**
	 * retrieves the job
	 * @return the job
	 */
	public JobEnumeration getJob() {
		return job;
	}
	
	/**
	 * sets the job
	 * @param aJob the job
	 */
	public void setJob(JobEnumeration aJob) {
		job = aJob;
	}
	
	/**
	 * retrieves the data attached to this endpoint
	 * @return the data attached to this endpoint
	 */
	public JobEndpointData getJobData() {
		return jobData;
	}
	
	/**
	 * sets the data attached to this endpoint
	 * @param aJobData the data attached to this endpoint
	 */
	public void setJobData(JobEndpointData aJobData) {
		jobData = aJobData;
	}
	
	/**
	 * retrieves the logs attached to this endpoint
	 * @return the logs attached to this endpoint
	 */
	public Collection<JobEndpointData> getJobLogs() {
		return jobLogs;
	}
	
	/**
	 * sets the logs attached to this endpoint
	 * @param aJobLogs the logs attached to this endpoint
	 */
	public void setJobLogs(Collection<JobEndpointData> aJobLogs) {
		jobLogs = aJobLogs;
	}
	
}

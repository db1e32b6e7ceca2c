/*
 * Wraps a spooler JobLocator, copying its info-job and job ids, and adds a job name set fluently
 * through jobName that also shows in toString.
 */
package de.welreren.spooler.ipp;

import com.lh.spooler.JobLocator;

/**
 * Enriches JobLocator with a job name.
 */
public class IPPJobLocator extends JobLocator
{

	private static final long serialVersionUID = 1L;
	
	private String jobName;

	public IPPJobLocator(JobLocator aLocator) {
		super(aLocator.getInfoJobID(), aLocator.getJobID());
	}

	public IPPJobLocator jobName(String aName) {
		jobName = aName;
		return this;
	}
	
	public String getJobName() {
		return jobName;
	}

	private String jobLocatorString;
	
	@Override
	public String toString() {
		// Built on the first call and cached, so a name set later never shows; e.g. [7:42:null]
		// stays.
		if (jobLocatorString == null) {
			jobLocatorString = new StringBuilder()
					.append("[")
					.append(getInfoJobID())
					.append(":")
					.append(getJobID())
					.append(":")
					.append(getJobName())
					.append("]")
					.toString();
		}
		return jobLocatorString;

	}
}

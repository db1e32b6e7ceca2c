/*
 * Reports that a source job was deleted, carrying its locator and the state it had. Both are
 * required and final, and the constructor checks both for null.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

public class SourceJobDeleted_MSG extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;
	private final Integer sourceJobState;

	public SourceJobDeleted_MSG(JobLocator aSourceJobLocator, Integer aSourceJobState) {
		if (aSourceJobLocator == null){
			throw new IllegalArgumentException("source job locator can't be NULL");
		}
		if (aSourceJobState == null){
			throw new IllegalArgumentException("source job state can't be NULL");
		}
		sourceJobLocator = aSourceJobLocator;
		sourceJobState = aSourceJobState;
	}

	public JobLocator getSourceJobLocator(){
		return sourceJobLocator;
	}

	public Integer getSourceJobState(){
		return sourceJobState;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The state appears in log text by name through SpoolJob.getStateName, not as its numeric
		// code.
		sb.append("source-job-deleted -> ")
			.append(" source-locator: ").append(sourceJobLocator)
			.append(" source-state: ").append(SpoolJob.getStateName(sourceJobState));
		return sb.toString();
	}
}

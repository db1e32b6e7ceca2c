/*
 * Reports a source job's state together with its locator. Unlike the destination variant, it
 * carries one state rather than an old and new pair.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

public class SourceJobStateUpdated_MSG extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;
	private final Integer sourceJobState;

	/**
	 * The locator is checked before the state, so when both are null the exception message names
	 * the locator.
	 */
	public SourceJobStateUpdated_MSG(JobLocator aSourceJobLocator, Integer aSourceJobState) {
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
		sb.append("source-job-state-updated -> ")
			.append(" source-locator: ").append(sourceJobLocator)
			.append(" source-state: ").append(SpoolJob.getStateName(sourceJobState));
		return sb.toString();
	}
}

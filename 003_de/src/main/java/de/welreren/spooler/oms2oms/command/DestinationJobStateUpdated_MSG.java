/*
 * Reports a state change of the destination job that belongs to a source job, carrying both
 * locators plus the state before and after. The constructor checks each of the four arguments for
 * null in order and throws IllegalArgumentException on the first missing one. All fields are
 * final. toString renders both states by name through SpoolJob.getStateName.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

public class DestinationJobStateUpdated_MSG extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;
	private final JobLocator destinationJobLocator;
	/**
	 * Old and new state are kept apart, so a receiver sees the transition itself and not only the
	 * current state.
	 */
	private final Integer oldState;
	private final Integer newState;

	public DestinationJobStateUpdated_MSG(JobLocator aSourceJobLocator, JobLocator aDestinationJobLocator, Integer aOldState, Integer aNewState) {
		if (aSourceJobLocator == null){
			throw new IllegalArgumentException("source job locator can't be NULL");
		}
		if (aDestinationJobLocator == null){
			throw new IllegalArgumentException("destination job locator can't be NULL");
		}
		if (aOldState == null){
			throw new IllegalArgumentException("old state can't be NULL");
		}
		if (aNewState == null){
			throw new IllegalArgumentException("new state can't be NULL");
		}
		sourceJobLocator = aSourceJobLocator;
		destinationJobLocator = aDestinationJobLocator;
		oldState = aOldState;
		newState = aNewState;
	}

	public JobLocator getSourceJobLocator(){
		return sourceJobLocator;
	}

	public JobLocator getDestinationJobLocator(){
		return destinationJobLocator;
	}

	public Integer getOldState(){
		return oldState;
	}

	public Integer getNewState(){
		return newState;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("destination-job-state-updated -> ")
			.append(" source-locator: ").append(sourceJobLocator)
			.append(" destination-locator: ").append(destinationJobLocator)
			.append(" old-state: ").append(SpoolJob.getStateName(oldState))
			.append(" new-state: ").append(SpoolJob.getStateName(newState));
		return sb.toString();
	}
}

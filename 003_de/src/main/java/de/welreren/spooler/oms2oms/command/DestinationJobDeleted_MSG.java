/*
 * Reports that the destination job belonging to a source job was deleted. It carries both locators
 * and the destination job's state. All three values are required and final, so a built message
 * never holds null. toString names the state through SpoolJob.getStateName for log output.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

public class DestinationJobDeleted_MSG extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;
	private final JobLocator destinationJobLocator;
	/**
	 * A state code held as a boxed Integer: the constructor's null check means getStateName in
	 * toString always receives a value.
	 */
	private final Integer desctinationJobState;

	/**
	 * Arguments are checked in order, and the first null one raises an IllegalArgumentException
	 * naming it.
	 */
	public DestinationJobDeleted_MSG(JobLocator aSourceJobLocator, JobLocator aDestinationJobLocator, Integer aDestinationJobState) {
		if (aSourceJobLocator == null){
			throw new IllegalArgumentException("source job locator can't be NULL");
		}
		if (aDestinationJobLocator == null){
			throw new IllegalArgumentException("destination job locator can't be NULL");
		}
		if (aDestinationJobState == null){
			throw new IllegalArgumentException("destination job state can't be NULL");
		}
		sourceJobLocator = aSourceJobLocator;
		destinationJobLocator = aDestinationJobLocator;
		desctinationJobState = aDestinationJobState;
	}

	public JobLocator getSourceJobLocator(){
		return sourceJobLocator;
	}

	public JobLocator getDestinationJobLocator(){
		return destinationJobLocator;
	}

	public Integer getDesctinationJobState(){
		return desctinationJobState;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("destination-job-deleted -> ")
			.append(" source-locator: ").append(sourceJobLocator)
			.append(" destination-locator: ").append(destinationJobLocator)
			.append(" destination-state: ").append(SpoolJob.getStateName(desctinationJobState));
		return sb.toString();
	}
}

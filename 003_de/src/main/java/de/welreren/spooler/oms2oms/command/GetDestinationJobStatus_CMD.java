/*
 * Asks for the status of the destination job that belongs to the given source job. Its single
 * locator is required and final, and toString prints it under the label locator.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;

public class GetDestinationJobStatus_CMD extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;

	public GetDestinationJobStatus_CMD(JobLocator aSourceJobLocator) {
		if (aSourceJobLocator == null){
			throw new IllegalArgumentException("job locator can't be NULL");
		}
		sourceJobLocator = aSourceJobLocator;
	}

	public JobLocator getSourceJobLocator() {
		return sourceJobLocator;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("get-destination-job-status -> ")
			.append(" locator: ").append(sourceJobLocator);
		return sb.toString();
	}
}

/*
 * Reports that no destination job is known for the given source job. It carries only the required
 * source locator, which the constructor checks for null.
 */
package de.welreren.spooler.oms2oms.command;

import com.lh.spooler.JobLocator;

public class DestinationJobUnknown_MSG extends AbstractOMS2OMSMessage {

	private static final long serialVersionUID = 0L;
	private final JobLocator sourceJobLocator;

	public DestinationJobUnknown_MSG(JobLocator aSourceLocator) {
		if (aSourceLocator == null){
			throw new IllegalArgumentException("source job-locator can't be NULL");
		}
		sourceJobLocator = aSourceLocator;
	}

	public JobLocator getSourceJobLocator() {
		return sourceJobLocator;
	}


	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("destination-job-unknown -> ")
			.append(" source-locator: ").append(sourceJobLocator);
		return sb.toString();
	}
}

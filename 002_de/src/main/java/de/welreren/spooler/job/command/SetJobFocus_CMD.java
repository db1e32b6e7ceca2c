/*
 * Carries the locator of the job to focus. The locator may be null, and toString then gives
 * "set-job-focus: null".
 */
package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

/**
 * Class SetJobFocus_CMD - sets the focus on a job.
 * 
 */

public class SetJobFocus_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private JobLocator locator;

	public SetJobFocus_CMD(JobLocator aLocator) {

		this.locator = aLocator;
	}

	public JobLocator getLocator() {

		return this.locator;
	}

	public String toString() {

		return "set-job-focus: " + locator;
	}
}

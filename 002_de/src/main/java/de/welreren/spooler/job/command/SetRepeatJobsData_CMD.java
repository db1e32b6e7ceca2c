package de.welreren.spooler.job.command;

import java.util.List;

/**
 * Class SetRepeatJobsData_CMD - carries data for repeating jobs.
 * 
 */
public class SetRepeatJobsData_CMD extends SetRedirectJobsData_CMD {

	private static final long serialVersionUID = 0L;

	/**
	 * Adds no fields; only the type tells a repeat apart from a redirect.
	 */
	public SetRepeatJobsData_CMD(List aLocators, String aDialogID) {
	
		super(aLocators, aDialogID);
	}
}

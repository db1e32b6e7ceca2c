/*
 * Carries the ID of the job search to stop. The ID is stored unchecked and may be null, and
 * toString then gives "stop-job-search@null".
 */
package de.welreren.spooler.job.command;

/**
 * Class StopJobSearch_CMD - stops a job search.
 * 
 */

public class StopJobSearch_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private String searchID;

	public StopJobSearch_CMD(String aSearchID) {

		searchID = aSearchID;
	}

	public String getSearchID() {

		return this.searchID;
	}

	public String toString() {

		return "stop-job-search@" + searchID;
	}
}

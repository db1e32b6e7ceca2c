package de.welreren.spooler.job.command;

import java.util.HashMap;
import java.util.Map;

/**
 * Class FindJob_CMD - starts a job search in the client's current scope. The search looks for
 * the first job whose variables equal all given variables; a single variable JOBID or INFOJOBID
 * searches for that job id. The answer is a JobSearchSucced_CMD or JobSearchFailed_CMD with the
 * same search ID; StopJobSearch_CMD stops it.
 * 
 */

public class FindJob_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private String searchID;

	private Map variables;

	/**
	 * The variables are stored as given; null gives an empty map.
	 */
	public FindJob_CMD(String aSearchID, Map aVariables) {

		this.searchID = aSearchID;
		// getVariables therefore never returns null. A given map is kept as the same object, so
		// later changes to it show up here.
		this.variables = aVariables == null ? new HashMap() : aVariables;
	}

	public String getSearchID() {

		return this.searchID;
	}

	public Map getVariables() {

		return this.variables;
	}

	public String toString() {

		// The map prints in its own toString form, e.g. "find-job@7 {JOBID=12}".
		return "find-job@" + searchID + " " + variables;
	}
}

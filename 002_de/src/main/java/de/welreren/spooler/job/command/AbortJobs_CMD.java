package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class AbortJobs_CMD - command to abort jobs.
 * 
 */

public class AbortJobs_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private Collection locators;

	/**
	 * The locators must not be null and are stored as given.
	 */
	public AbortJobs_CMD(Collection aLocators) {

		if (aLocators == null) {

			throw new IllegalArgumentException("job-locators can't be NULL");
		}

		// The caller's collection is kept, not copied, so later changes to it show up in this
		// command.
		this.locators = aLocators;
	}

	public Collection getLocators() {

		return this.locators;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer("abort-job");

		sb.append(" jobs{");
		// Elements are joined by their toString with plain commas, e.g. "abort-job jobs{a,b}". An
		// empty collection gives "jobs{}".
		for (Iterator it = locators.iterator(); it.hasNext();) {

			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");

		return sb.toString();
	}
}

package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class DeleteJobs_CMD - command to delete jobs.
 * 
 */

public class DeleteJobs_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private Collection locators;

	/**
	 * The locators must not be null and are stored as given.
	 */
	public DeleteJobs_CMD(Collection aLocators) {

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

		StringBuffer sb = new StringBuffer("delete-job");

		sb.append(" jobs{");
		// Elements are joined by their toString with plain commas, e.g. "delete-job jobs{a,b}". An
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

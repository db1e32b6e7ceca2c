package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class SetJobsMarkerVariable_CMD - command to set the marker variable (OMS:MARKER) of jobs.
 * The value {@link #DEFAULT_VALUE} sets the configured marker, {@link #RESET_VALUE} removes it,
 * any other value is set as given.
 * 
 */

public class SetJobsMarkerVariable_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	/** value: set the configured default marker */
	public static final String DEFAULT_VALUE = "@DEFAULT@";

	/** value: remove the marker */
	public static final String RESET_VALUE = "@RESET@";

	private Collection locators;

	private String value;

	/**
	 * The locators must not be null and are stored as given; the value is not checked.
	 */
	public SetJobsMarkerVariable_CMD(Collection aLocators, String aValue) {

		if (aLocators == null) {

			throw new IllegalArgumentException("job-locators can't be NULL");
		}

		// The caller's collection is kept, not copied. A null value is stored too and prints as
		// "null".
		this.locators = aLocators;
		this.value = aValue;
	}

	public Collection getLocators() {

		return this.locators;
	}

	public String getValue() {

		return this.value;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer("set-jobs-marker-variable");

		// The result looks like "set-jobs-marker-variable value: @RESET@ jobs{a,b}"; an empty
		// collection gives "jobs{}".
		sb.append(" value: ").append(value);
		sb.append(" jobs{");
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

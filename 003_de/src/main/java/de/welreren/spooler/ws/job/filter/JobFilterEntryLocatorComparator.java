package de.welreren.spooler.ws.job.filter;

import java.util.Comparator;

/**
 * Orders entries by their locators' natural order, with null entries and then null locators sorted
 * last; for example, [null, a, b] sorts to [a, b, null].
 */
public class JobFilterEntryLocatorComparator implements Comparator<JobFilterEntry> {

	@Override
	public int compare(JobFilterEntry aLeft, JobFilterEntry aRight) {
		if (aLeft == null) {
			return (aRight == null) ? 0 : 1;
		}
		if (aRight == null) {
			return -1;
		}
		if (aLeft.locator == null) {
			return (aRight.locator == null) ? 0 : 1;
		}
		if (aRight.locator == null) {
			return -1;
		}
		return aLeft.locator.compareTo(aRight.locator);
	}

}

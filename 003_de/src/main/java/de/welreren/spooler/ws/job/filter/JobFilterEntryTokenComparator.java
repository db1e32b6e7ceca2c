package de.welreren.spooler.ws.job.filter;

import java.util.Comparator;

/**
 * Same nulls-last rule as the locator comparator, but on the token strings, compared
 * lexicographically, so "10" sorts before "9".
 */
public class JobFilterEntryTokenComparator implements Comparator<JobFilterEntry> {

	@Override
	public int compare(JobFilterEntry aLeft, JobFilterEntry aRight) {
		if (aLeft == null) {
			return (aRight == null) ? 0 : 1;
		}
		if (aRight == null) {
			return -1;
		}
		if (aLeft.orderByToken == null) {
			return (aRight.orderByToken == null) ? 0 : 1;
		}
		if (aRight.orderByToken == null) {
			return -1;
		}
		return aLeft.orderByToken.compareTo(aRight.orderByToken);
	}

}

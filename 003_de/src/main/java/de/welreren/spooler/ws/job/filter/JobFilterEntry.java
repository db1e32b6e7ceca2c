package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import java.io.Serializable;

/**
 * Immutable pair of a job locator and an optional sort token; the DAO keys entries by locator, and
 * the comparators order them by one field or the other.
 */
public class JobFilterEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final JobLocator locator;
	public final String orderByToken;
	
	public JobFilterEntry(JobLocator aLocator, String aOrderByToken) {
		locator = aLocator;
		orderByToken = aOrderByToken;
	}
}

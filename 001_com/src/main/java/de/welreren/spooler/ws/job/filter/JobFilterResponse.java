/*
 * Live-query response type whose entries are job locators; it adds no members.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.query.LiveResponse;

public class JobFilterResponse extends LiveResponse<JobLocator>  {
	private static final long serialVersionUID = 1L;
}

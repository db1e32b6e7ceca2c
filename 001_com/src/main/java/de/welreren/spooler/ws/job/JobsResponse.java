/*
 * Live-query response type whose entries are job locators; it adds no members.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.query.LiveResponse;

public class JobsResponse extends LiveResponse<JobLocator>  {
	private static final long serialVersionUID = 1L;
}

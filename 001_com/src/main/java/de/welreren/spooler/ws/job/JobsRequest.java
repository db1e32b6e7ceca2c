/*
 * Common base of job queries, a LiveRequest matched against job locators.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.query.LiveRequest;

public abstract class JobsRequest extends LiveRequest<JobLocator>
{
   private static final long serialVersionUID = 1L;
}

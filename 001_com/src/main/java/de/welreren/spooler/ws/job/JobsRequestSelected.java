/*
 * Job query that matches only the locators it was given, held in a private HashSet, so matching
 * relies on JobLocator's equals and hashCode.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

import java.util.HashSet;
import java.util.Set;

public class JobsRequestSelected extends JobsRequest
{
   private static final long serialVersionUID = 1L;
   private final Set<JobLocator> jobs;
   
   public JobsRequestSelected( JobLocator aJob )
   {
      jobs = new HashSet<JobLocator>();
      jobs.add( aJob );
   }
   
   public JobsRequestSelected( Set<JobLocator> aJob )
   {
      // Copying the set keeps later changes by the caller out of matching.
      jobs = new HashSet<JobLocator>( aJob );
   }

   @Override
   public boolean match( JobLocator aJob )
   {
      return jobs.contains( aJob );
   }
}

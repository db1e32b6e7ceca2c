/*
 * Job query whose match accepts every locator, so all jobs are selected.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.JobLocator;

public class JobsRequestAll extends JobsRequest
{
   private static final long serialVersionUID = 1L;
   
   @Override
   public boolean match( JobLocator aJob )
   {
      return true;
   }
}

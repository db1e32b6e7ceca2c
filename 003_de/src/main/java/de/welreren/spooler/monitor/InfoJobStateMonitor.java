/*
 * Tracks the states of info jobs, keyed by info job id. Its loader reads a filterable view of each
 * existing job and stores it only where no event has written an entry yet. The listener callbacks
 * replace entries on creation, commit and updates, and remove them on deletion.
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.FilterableInt;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class InfoJobStateMonitor extends AbstractJobStateMonitor implements InfoJobEventListenerInt
{
  public InfoJobStateMonitor(SpoolerFactory aFactory)
  {
    super(aFactory, "spooler.monitor.state-info-job-monitor");
  }
  
  @Override
  protected Logger getLogger()
  {
    return Logger.getLogger("spooler.monitoring-service.info-job-state.monitor");
  }
  
  @Override
  protected MonitorLoader createMonitorLoader()
  {
    return new MonitorLoader("info-job-state-monitor-loader")
    {
      protected void processJobs(List<JobLocator> aJobs)
      {
        Iterator<JobLocator> it = aJobs.iterator();
        // stopMe is checked before each job, so a stop takes effect between jobs.
        while(it.hasNext() && !stopMe)
        {
          FilterableInt f = getJobHandler().getJobViewFilterable(it.next());
          // Jobs for which the handler returns no view are skipped.
          if( null != f )
            jobStatesById.putIfAbsent(f.getJobLocator().getInfoJobID(), new JobStateData(f));
        }
      }
    };
  }

  @Override
  protected void addAsJobEventListener()
  {
    getJobHandler().addInfoJobEventListener(this);
  }

  @Override
  protected void removeAsJobEventListener()
  {
    getJobHandler().removeInfoJobEventListener(this);
  }

  @Override
  public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
  {
    jobStatesById.put(aInfoJob.getInfoJobID(), new JobStateData(aInfoJob));
  }

  @Override
  public void infoJobDeleted(InfoJob aInfoJob)
  {
    jobStatesById.remove(aInfoJob.getInfoJobID());
  }

  @Override
  public void infoJobCreated(InfoJob aInfoJob)
  {
    jobStatesById.put(aInfoJob.getInfoJobID(), new JobStateData(aInfoJob));
  }

  @Override
  public void infoJobCommited(InfoJob aInfoJob)
  {
    jobStatesById.put(aInfoJob.getInfoJobID(), new JobStateData(aInfoJob));
  }

  @Override
  public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
  {
    // Only updates where the job is itself an InfoJob change the map, and the key comes from aJob
    // while the state snapshot comes from aInfoJob.
    if(aJob instanceof InfoJob)
    {
      jobStatesById.put(aJob.getInfoJobID(), new JobStateData(aInfoJob));
    }
  }
}

package de.welreren.spooler.monitor;

import com.lh.spooler.FilterableInt;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * simple job state monitor for {@link SpoolJob}'s and {@link InfoJob}'s
 */
public class SpoolJobStateMonitor extends AbstractJobStateMonitor
    implements SpoolJobEventListenerInt, InfoJobEventListenerInt
	{
	/**
	 * public constructor
	 */
    public SpoolJobStateMonitor(SpoolerFactory aFactory)
        {
        super(aFactory, "spooler.monitor.state-spool-job-monitor");
        }
    
	@Override
	protected Logger getLogger()
        {
        return Logger.getLogger("spooler.monitoring-service.spool-job-state.monitor");
        }




	/**
	 * create the monitor loader that is responsible for loading of the informations about
	 * the existing jobs<br>
	 * 
	 * <ul>
	 * <li>get filterable view for each job</li>
	 * 
	 * <li>iterate over all child locators of that view, skipping {@link InfoJob} locators</li>
	 * 
	 * <li>create the state data object for each existing {@link SpoolJob} and store them all</li>
	 * 
	 * </ul>
	 */
	@Override
	protected MonitorLoader createMonitorLoader()
	    {
		return new MonitorLoader("spool-job-state-monitor-loader")
		    {
			@Override
			protected void processJobs(List<JobLocator> aJobs)
			    {
                Iterator<JobLocator> infoJobIterator = aJobs.iterator();
                // The outer loop walks the top-level job locators, while the inner loop below
                // collects the spool job children of each one; both stop early once stopMe is set.
                while ( infoJobIterator.hasNext() && !stopMe )
                    {
                    // A job without a filterable view is skipped, so it contributes no state
                    // entries.
                    FilterableInt f = getJobHandler().getJobViewFilterable(infoJobIterator.next());
                    if ( f == null )
                        continue;

                    // Children are first gathered in a local map and published in one putAll call,
                    // so the shared map is only touched once per parent job.
                    Map<Long, JobStateData> children = new HashMap<Long, AbstractJobStateMonitor.JobStateData>();
                    Iterator<JobLocator> it = f.getAllChildsLocators().iterator();
                    while ( it.hasNext() && !stopMe )
                        {
                        JobLocator locator = it.next();
                        // Info job locators are skipped, so only plain spool jobs get state data
                        // here.
                        if ( locator.isInfoJobLocator() )
                            continue;

                        SpoolJob job = getJobHandler().getJob(locator);
                        // A locator that no longer resolves to a job, for example because it was
                        // removed in the meantime, is skipped.
                        if ( job == null )
                            continue;

                        children.put(Long.valueOf(job.getJobID()), new JobStateData(job));
                        }
                    
                    jobStatesById.putAll(children);
                    }
			    }
		    };
	    }




	/**
	 * add as {@link SpoolJobEventListenerInt} and {@link InfoJobEventListenerInt}
	 */
    protected void addAsJobEventListener()
        {
        getJobHandler().addSpoolJobEventListener(this);
        getJobHandler().addInfoJobEventListener(this);
        }

    /**
     * remove as {@link SpoolJobEventListenerInt} and {@link InfoJobEventListenerInt}
     */
    protected void removeAsJobEventListener()
		{
		this.getJobHandler().removeSpoolJobEventListener(this);
        this.getJobHandler().removeInfoJobEventListener(this);
		}




	/**
	 * spool job state updated
	 * 
	 * @param aJob the job
	 * @param aOldState the state before the update
	 * @param aNewState the new state
	 */
	@Override
	public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState)
	    {
        // The entry is replaced with a fresh snapshot of the job rather than updated in place, so
        // the old and new state arguments are not used.
        jobStatesById.put(Long.valueOf(aJob.getJobID()), new JobStateData(aJob));
	    }

	/**
	 * new spool job created
	 * 
	 * @param aJob the job
	 */
	@Override
	public void spoolJobCreated(SpoolJob aJob)
	    {
        jobStatesById.put(Long.valueOf(aJob.getJobID()), new JobStateData(aJob));
	    }

	/**
	 * spool job removed
	 * 
	 * @param aJob the job
	 */
	@Override
	public void spoolJobDeleted(SpoolJob aJob)
	    {
        // The job's own entry is removed before its children, and a failure while removing the
        // children does not bring that entry back.
        jobStatesById.remove(Long.valueOf(aJob.getJobID()));
        removeJobChildren(aJob);
	    }

	/** a {@link SpoolJob} (or the active {@link SpoolJob} in an {@link InfoJob}) updated */
    @Override
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
	    {
        // Only non-info jobs are tracked, which matches the rule the loader applies.
        if ( !(aJob instanceof InfoJob) )
            jobStatesById.put(Long.valueOf(aJob.getJobID()), new JobStateData(aJob));
	    }

	@Override
	public void infoJobCreated(InfoJob aInfoJob)
	    {
	    }

	@Override
	public void infoJobCommited(InfoJob aInfoJob)
	    {
	    }

	/**
	 * remove all {@link SpoolJob job} children that belong to this info job
	 */
	@Override
	public void infoJobDeleted(InfoJob aInfoJob)
	    {
        // The info job itself never gets an entry, so only its spool job children have to be
        // removed.
        removeJobChildren(aInfoJob);
	    }

	@Override
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
	    {
	    }

	/** remove the state data of all non info job children of the given job */
    private void removeJobChildren(SpoolJob aJob)
        {
        // Every Throwable is caught so that a failing child lookup inside an event callback is
        // only logged and never reaches the job handler.
        try
            {
            Iterator<JobLocator> it = aJob.getAllChildsLocators().iterator();
            while ( it.hasNext() )
                {
                JobLocator locator = it.next();
                if ( locator.isInfoJobLocator() )
                    continue;

                jobStatesById.remove(Long.valueOf(locator.getJobID()));
                }
            }
        catch (Throwable t)
            {
            log.error("error while deleting job with children", t);
            }
        }
	}

/* vim:set ts=4 sw=4 et: */

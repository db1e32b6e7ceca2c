/*
 * Keeps info-jobs moving by reacting to info-job and spool-job events and pushing the follow-up
 * work onto a keyed invocation queue. start builds and starts that queue before registering with
 * the job handler, and every non-empty handler uses it, so start must run before events arrive.
 * Commit and delete events ask the handler to activate the next waiting info-job, schedule its
 * first child and try again, until no info-job is returned. State updates and spool-job deletions
 * queue a check that marks the info-job complete or passive and then, in most outcomes, advances
 * to the next one.
 */
package com.lh.spooler.workflow.event;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.util.invocation.InvocationQueueAdjustable;

import org.apache.log4j.Logger;

public class InfoJobQueueProcessingServiceImpl
implements InfoJobQueueProcessingService, InfoJobEventListenerInt, SpoolJobEventListenerInt
{
    final static protected Logger log = Logger.getLogger("spooler.ij-queue-processing-service");
    
    private AbstractJobHandler jobHandler;
    private InvocationQueueAdjustable invocationQueue;
    private int sharedIDX;
    private int unsharedIDX;
    
    public InfoJobQueueProcessingServiceImpl(AbstractJobHandler aJobHandler)
    {
        jobHandler = aJobHandler;
    }

    public void start() throws Exception
    {
        // The queue exists only once start runs; before that, getEventQueueSize and every
        // non-empty event handler would hit a null field.
        invocationQueue = new InvocationQueueAdjustable("ij-queue-processor", 20, 2000L, 100L, 2000L, 100L);
        invocationQueue.start();
        
        jobHandler.addInfoJobEventListener(this);
        jobHandler.addSpoolJobEventListener(this);
    }
    
    public void stop()
    {
        // Listeners are removed first so that no new event submits work after the queue has
        // stopped.
        jobHandler.removeSpoolJobEventListener(this);
        jobHandler.removeInfoJobEventListener(this);
        invocationQueue.stop();
    }
    
    public int getEventQueueSize()
    {
        return invocationQueue.size();
    }

    public void infoJobCreated(InfoJob aInfoJob){}
    
    public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {}

    /**
     * A commit advances under an unshared key, a deletion under a shared one.
     */
    public void infoJobCommited(InfoJob aInfoJob)
    {
        tryToProcessNextInfoJob(false);
    }

    public void infoJobDeleted(InfoJob aInfoJob)
    {
        tryToProcessNextInfoJob(true);
    }

    public void infoJobStateUpdated(final InfoJob aInfoJob, final SpoolJob aJob, final Integer aOldState, final Integer aNewState)
    {
        try
        {
            // The passed old and new states are ignored; the check uses the info-job's own state
            // at this moment.
            checkInfoJob(aInfoJob, aInfoJob.getState());
        }
        catch(Throwable t)
        {
            log.error("can not handle info-job-state-update event", t);
        }
    }

    public void spoolJobStateUpdated(final SpoolJob aJob, final Integer aOldState, final Integer aNewState)
    {
        try
        {
            // A job detached from its info-job has nothing to check, so the event is only logged.
            InfoJob infoJob = aJob.getInfoJob();
            if (infoJob != null) {
                Integer infoJobState = infoJob.getState();
                checkInfoJob(infoJob, infoJobState);
            } else {
            	log.warn("skip check-info-job call (on-job-state-updated event) - reason: job "+aJob.getJobLocator()+" already detached from the info-job");
            }
        }
        catch(Throwable t)
        {
            log.error("can not handle spool-job-state-update event", t);
        }
    }

    public void spoolJobCreated(SpoolJob aJob){}
    
    public void spoolJobDeleted(final SpoolJob aJob)
    {
        try
        {
            InfoJob infoJob = aJob.getInfoJob();
            if (infoJob != null) {
                Integer infoJobState = infoJob.getState();
                checkInfoJob(infoJob, infoJobState);
            } else {
            	log.warn("skip check-info-job call (on-job-deleted event) - reason: job "+aJob.getJobLocator()+" already detached from the info-job");
            }
        }
        catch(Throwable t)
        {
            log.error("can not handle spool-job-deleted event", t);
        }
    }
    
    private void tryToProcessNextInfoJob(boolean aSharedKey)
    {
        // rotate through a fixed set of queue keys
        if(aSharedKey)
            sharedIDX = sharedIDX < 5 ? sharedIDX + 1 : 0;
        else
            unsharedIDX = unsharedIDX < 20 ? unsharedIDX + 1 : 0;
        
        // The counters advance before use, so the first shared call gives "s:1" and after "s:5"
        // wraps to "s:0", six shared keys; unshared runs "u:1" up to "u:20" and back to "u:0", 21
        // keys.
        String key = aSharedKey ? "s:" + sharedIDX : "u:" + unsharedIDX;

        invocationQueue.invoke(key, new Runnable()
        {
            public void run()
            {
                try
                {
                    // A null locator means no info-job was activated, which ends the chain of
                    // follow-up attempts.
                    JobLocator locator = jobHandler.activateNextInfoJob();
                    if(locator != null)
                    {
                        InfoJob ij = (InfoJob)jobHandler.getJob(locator);
                        if(ij != null)
                        {
                            // Only the first child is scheduled; another activation is then queued
                            // under an unshared key, so waiting info-jobs are pulled one per run.
                            jobHandler.scheduleJobToProcess(ij.getFirstChild().getJobLocator());
                            tryToProcessNextInfoJob(false);
                        }
                    }
                }
                catch(Throwable t)
                {
                    log.error("can't process next job from info-job queue", t);
                }
            }
        });
    }
    
    private void checkInfoJob(final InfoJob aInfoJob, final Integer aInfoJobStatus) throws Exception
    {
        // Checks are keyed by the info-job's locator; the status is the value captured when the
        // event fired, while the running-children tests read the info-job when the task runs.
        invocationQueue.invoke("check:" + aInfoJob.getJobLocator(), new Runnable()
        {
            public void run()
            {
                try
                {
                    // Green, or red with no running children, completes the info-job; yellow
                    // passivates it; both then advance the queue. Red with running children, or
                    // any other state with running EOMS children, only calls
                    // passivateRepeatedInfoJob and does not advance.
                    if(SpoolJob.isGreen(aInfoJobStatus) || (SpoolJob.isRed(aInfoJobStatus) && !aInfoJob.hasRunningChilds()))
                    {
                        // tell global state manager to set this as complete
                        jobHandler.setInfoJobComplete(aInfoJob.getJobLocator(), aInfoJob.getSortVar());
                        // and schedule the next info-job to process
                        tryToProcessNextInfoJob(true);
                    }
                    else if(SpoolJob.isYellow(aInfoJobStatus))
                    {
                        jobHandler.passivateInfoJob(aInfoJob.getJobLocator(), aInfoJob.getSortVar());
                        // and schedule the next info-job to process
                        tryToProcessNextInfoJob(true);
                    }
                    else if(SpoolJob.isRed(aInfoJobStatus) && aInfoJob.hasRunningChilds())
                    {
                        jobHandler.passivateRepeatedInfoJob(aInfoJob.getJobLocator());
                    }
                    else
                    {
                        if(aInfoJob.hasRunningEOMSChilds())
                        {
                            jobHandler.passivateRepeatedInfoJob(aInfoJob.getJobLocator());
                        }
                    }
                }
                catch(Throwable t)
                {
                    log.error("can not handle job-changed event", t);
                    // Advancing even after a failure keeps one bad info-job from halting the
                    // queue.
                    tryToProcessNextInfoJob(true);
                }
            }
        });
    }
}

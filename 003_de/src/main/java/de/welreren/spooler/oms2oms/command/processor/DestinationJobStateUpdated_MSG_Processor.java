package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.DestinationJobStateUpdated_MSG;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * notification from the remote system when the destination job changes its state.
 * Used to sync the local source job state with the remote destination state.
 * 
 *
 */
public class DestinationJobStateUpdated_MSG_Processor extends AbstractOMS2OMSCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.oms2oms.processor.destination-job-updated");
    private final SpoolerInt spooler;
    
    public DestinationJobStateUpdated_MSG_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }

    /**
     * Copies the remote destination's new state into the local source job. Errors are logged only.
     */
    @SuppressWarnings("unchecked")
    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            OMS2OMSMessage msg = (OMS2OMSMessage)aMessage;
            DestinationJobStateUpdated_MSG event = (DestinationJobStateUpdated_MSG)msg.getObject();
            
            // local job must have same job-locator as the source job on the remote system
            SpoolJob job = spooler.getJobHandler().getJob(event.getSourceJobLocator());
            if (job != null)
            {
                // avoid recursive updates between source-spooler and destination-spooler caused by remote status updates on local system
                Set<Integer> set = SpoolJob.getVariableAsSet(job, "O2O_REMOTE_STATUS_UPDATES"); 
                try
                {
                    spooler.getJobHandler().addJobHistoryMessage(event.getSourceJobLocator(), "OMS2OMS: destination job updated: " + SpoolJob.getStateName(event.getOldState()) + " -> " + SpoolJob.getStateName(event.getNewState()));
                    
                    // The new state sits in the variable only while setJobState runs. Code that
                    // reacts to the state change can therefore see that this state came from the
                    // remote side.
                    set.add(event.getNewState());
                    spooler.getJobHandler().setJobVariable(job.getJobLocator(), "O2O_REMOTE_STATUS_UPDATES", SpoolJob.getSetAsString(set));
                    spooler.getJobHandler().setJobState(event.getSourceJobLocator(), event.getNewState());
                }
                finally
                {
                    // Runs even when setJobState throws, so a failed update does not leave the
                    // state recorded in the variable.
                    set.remove(event.getNewState());
                    spooler.getJobHandler().setJobVariable(job.getJobLocator(), "O2O_REMOTE_STATUS_UPDATES", SpoolJob.getSetAsString(set));
                }
            }
            else
                log.warn("can't find source-job to process destination-job-updated message. source-locator: "+ event.getSourceJobLocator() + " destination-locator: "+ event.getDestinationJobLocator());
        }
        catch (Exception e)
        {
            log.error("can't process destination-job-updated message", e);
        }
    }
}

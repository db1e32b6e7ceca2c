/*
 * Handles the remote reply that no destination job exists for a local source job. When the local
 * job is found, it is flagged with O2O_DESTINATION_DELETED just like a deleted destination. If it
 * is not yet green or red, it moves to POSSIBLEPRINTED; jobs that are already green or red keep
 * their state. A missing job and any Exception are only logged.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.DestinationJobUnknown_MSG;

import org.apache.log4j.Logger;

/**
 * 
 * notification from the remote system when the destination job is unknown there.
 * 
 *
 */
public class DestinationJobUnknown_MSG_Processor extends AbstractOMS2OMSCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.oms2oms.processor.destination-job-unknown");
    private final SpoolerInt spooler;
    
    public DestinationJobUnknown_MSG_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }

    
    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            // The message body is cast directly; a message of another type throws
            // ClassCastException, which the catch below logs.
            DestinationJobUnknown_MSG msg = (DestinationJobUnknown_MSG)((OMS2OMSMessage)aMessage).getObject();
            SpoolJob job = spooler.getJobHandler().getJob(msg.getSourceJobLocator());
            
            if (job != null)
            {
                spooler.getJobHandler().addJobHistoryMessage(msg.getSourceJobLocator(), "OMS2OMS: destination job unknown"); 
                spooler.getJobHandler().setJobVariable(msg.getSourceJobLocator(), "O2O_DESTINATION_DELETED", "true");
                
                Integer state = job.getState();
                if (!SpoolJob.isGreen(state) && !SpoolJob.isRed(state))
                {
                    // The history entry is added before the state change so that it names the
                    // previous state.
                    spooler.getJobHandler().addJobHistoryMessage(msg.getSourceJobLocator(), "OMS2OMS: synchronize source job state "+ SpoolJob.getStateName(state)+" -> " + SpoolJob.getStateName(SpoolJob.POSSIBLEPRINTED));
                    spooler.getJobHandler().setJobState(msg.getSourceJobLocator(), SpoolJob.POSSIBLEPRINTED);
                }
            }
            else
                log.warn("can't find source-job to process destination-job-unknown message. source-locator: "+ msg.getSourceJobLocator());
        }
        catch (Exception e)
        {
            log.error("can'r process destination-job-unknown message", e);
        }
    }
}

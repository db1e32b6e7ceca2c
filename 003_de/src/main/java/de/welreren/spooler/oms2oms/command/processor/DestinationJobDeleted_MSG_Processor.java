/*
 * Handles the remote notice that the destination job of a local source job was deleted. The local
 * job is looked up by the source locator in the message. When found, it gets a history entry, the
 * variable O2O_DESTINATION_DELETED set to "true", and a new state derived from the destination's
 * last state. A missing job is only logged, and any Exception is logged instead of thrown.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.DestinationJobDeleted_MSG;

import org.apache.log4j.Logger;

/**
 * 
 * notification from the remote system when the destination job has been deleted.
 * The local source job state is synchronized with the last destination state.
 *
 */
public class DestinationJobDeleted_MSG_Processor extends AbstractOMS2OMSCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.oms2oms.processor.destination-job-deleted");
    private final SpoolerInt spooler;
    
    public DestinationJobDeleted_MSG_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }

    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            OMS2OMSMessage msg = (OMS2OMSMessage)aMessage;
            DestinationJobDeleted_MSG event = (DestinationJobDeleted_MSG)msg.getObject();
            
            // local job must have same job-locator as the source job on the remote system
            SpoolJob job = spooler.getJobHandler().getJob(event.getSourceJobLocator());
            if (job != null)
            {
                spooler.getJobHandler().addJobHistoryMessage(event.getSourceJobLocator(), "OMS2OMS: destination job deleted, last destination-status -> " + SpoolJob.getStateName(event.getDesctinationJobState()) );
                spooler.getJobHandler().setJobVariable(event.getSourceJobLocator(), "O2O_DESTINATION_DELETED", "true");

                // adjust source job state
                Integer currentState = job.getState();
                // A green or red destination state is copied as is; any other last destination
                // state maps to ABORTED, since the remote job was deleted without reaching green
                // or red.
                Integer newState = SpoolJob.isGreen(event.getDesctinationJobState()) || SpoolJob.isRed(event.getDesctinationJobState()) ? event.getDesctinationJobState() : SpoolJob.ABORTED;
                
                // The history entry is written before setJobState so it records the state the job
                // had before the change.
                spooler.getJobHandler().addJobHistoryMessage(event.getSourceJobLocator(), "OMS2OMS: synchronize source job state "+ SpoolJob.getStateName(currentState)+" -> " + SpoolJob.getStateName(newState));
                spooler.getJobHandler().setJobState(event.getSourceJobLocator(), newState);
            }
            else
                log.warn("can't find source-job to process destination-job-deleted message. source-locator: "+ event.getSourceJobLocator() + " destination-locator: "+ event.getDestinationJobLocator());
        }
        catch (Exception e)
        {
            // Exceptions, including a ClassCastException for a wrong message type, are logged and
            // swallowed, so callers never see a failure.
            log.error("can'r process destination job deleted message", e);
        }
    }
}

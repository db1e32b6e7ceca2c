/*
 * Answers a remote status request about the local job created for a remote source job. The sender
 * descriptor and source job locator form the same interface ID that CreateNewJob_CMD_Processor
 * uses to create that job, so the lookup finds it, and the reply goes back to the sender. A found
 * job is reported as a DestinationJobStateUpdated_MSG, anything else as a
 * DestinationJobUnknown_MSG.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.DestinationJobStateUpdated_MSG;
import de.welreren.spooler.oms2oms.command.DestinationJobUnknown_MSG;
import de.welreren.spooler.oms2oms.command.GetDestinationJobStatus_CMD;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * 
 * answers a status request with the current state of the destination job, or with "unknown" if there is none 
 * 
 *
 */
public class GetDestinationJobStatus_CMD_Processor extends AbstractOMS2OMSCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.oms2oms.processor.get-destination-job-status");
    private final SpoolerInt spooler;
    
    public GetDestinationJobStatus_CMD_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }

    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            OMS2OMSMessage msg = (OMS2OMSMessage)aMessage;
            GetDestinationJobStatus_CMD cmd = (GetDestinationJobStatus_CMD)msg.getObject();
            
            Serializable response = null;
            OMS2OMSInterfaceJobID interfaceJobID = new OMS2OMSInterfaceJobID(msg.getSourceDescriptor(), cmd.getSourceJobLocator());
            
            // find the local job created for the remote source job
            JobLocator locator = spooler.getJobHandler().getJobLocator(interfaceJobID);
            if (locator != null)
            {
                SpoolJob job = spooler.getJobHandler().getJob(locator);
                if (job != null)
                    response = new DestinationJobStateUpdated_MSG(cmd.getSourceJobLocator(), job.getJobLocator(), job.getState(), job.getState());
            }
            
            // Covers both a missing locator and a locator whose job no longer exists; the reply
            // carries the source locator held in interfaceJobID.
            if (response == null)
                response = new DestinationJobUnknown_MSG(interfaceJobID.getJobLocator());

            spooler.getOMS2OMSService().transferMessage(msg.getSourceDescriptor(), response);
        }
        catch (Exception e)
        {
            // Failures, including a failed send, are logged and not rethrown, so in that case the
            // sender gets no reply from this call.
            log.error("can't process get-destination-job-status command", e);
        }
    }
}

/*
 * Applies a state change reported for a job on a sending spooler to the matching local job. The
 * local job is found by the sender's descriptor plus the source job locator. A red source state
 * first cancels the incoming job. Each reported state is recorded in the local job's history, and
 * only ABORTED also aborts the local job. Exceptions are logged and not rethrown.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.SourceJobStateUpdated_MSG;

import org.apache.log4j.Logger;

public class SourceJobStateUpdated_MSG_Processor extends AbstractOMS2OMSCommandProcessor {
	private final static Logger log = Logger.getLogger("spooler.oms2oms.processor.source-job-updated");
	private final SpoolerInt spooler;
	
	public SourceJobStateUpdated_MSG_Processor(final SpoolerInt aSpooler) {
		spooler = aSpooler;
	}

	
	@Override
	public void processMessage(final Object aMessage) throws Exception {
		try {
			final OMS2OMSMessage msg  = (OMS2OMSMessage)aMessage;
			final SourceJobStateUpdated_MSG event = (SourceJobStateUpdated_MSG)msg.getObject();
			final OMS2OMSInterfaceJobID interfaceJobID = new OMS2OMSInterfaceJobID(msg.getSourceDescriptor(), event.getSourceJobLocator());
			
			// Cancelling happens before the lookup, so it takes effect even when no local job is
			// found.
			if(SpoolJob.isRed(event.getSourceJobState())) {
				spooler.getOMS2OMSService().cancelIncomingJob(interfaceJobID);
			}	
			
			final JobLocator locator = spooler.getJobHandler().getJobLocator(interfaceJobID);
			
			if(locator != null) {
				final SpoolJob job = spooler.getJobHandler().getJob(locator);
				
				if(job != null) {
					// Each reported state is written to the history, including states that change
					// nothing else.
					spooler.getJobHandler().addJobHistoryMessage(locator, "OMS2OMS: source job updated -> " + SpoolJob.getStateName(event.getSourceJobState()));
					
					// A red state other than ABORTED only cancels the incoming job above and
					// leaves the local job's state unchanged.
					if(SpoolJob.ABORTED.equals(event.getSourceJobState())) {
						spooler.getJobHandler().abortJob(locator);
					}
				} else {
					log.warn("can't find destination-job to process source-job-updated message. source-locator: " + event.getSourceJobLocator() + " source-descriptor: " + msg.getSourceDescriptor());
				}
			} else {
				log.warn("can't find destination-locator to process source-job-updated message. source-locator: " + event.getSourceJobLocator() + " source-descriptor: " + msg.getSourceDescriptor());
			}
		}  catch(final Exception e) {
			log.error("can'r process source-job-updated message", e);
		}	
	}
}

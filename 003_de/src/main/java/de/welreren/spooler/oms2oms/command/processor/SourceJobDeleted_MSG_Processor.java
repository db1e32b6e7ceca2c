/*
 * Handles notice that a job on a sending spooler was deleted. It first cancels the incoming job
 * keyed by the sender's descriptor and the source job locator. It then finds the local job for
 * that key, records the deletion in its history, and sets the job variable O2O_SOURCE_DELETED to
 * "true". It aborts the job unless its state is already red or green. Every exception is logged
 * and not rethrown.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.SourceJobDeleted_MSG;

import org.apache.log4j.Logger;

public class SourceJobDeleted_MSG_Processor extends AbstractOMS2OMSCommandProcessor {
	private final static Logger log = Logger.getLogger("spooler.oms2oms.processor.source-job-deleted");
	private final SpoolerInt spooler;
	
	/**
	 * The spooler supplies both the OMS2OMS service and the job handler used for each message.
	 */
	public SourceJobDeleted_MSG_Processor(final SpoolerInt aSpooler) {
		spooler = aSpooler;
	}

	
	@Override
	public void processMessage(final Object aMessage) throws Exception {
		try {
			// A message of another type fails these casts with ClassCastException, which the catch
			// below logs.
			final OMS2OMSMessage msg  = (OMS2OMSMessage)aMessage;
			final SourceJobDeleted_MSG event = (SourceJobDeleted_MSG)msg.getObject();
			final OMS2OMSInterfaceJobID interfaceJobID = new OMS2OMSInterfaceJobID(msg.getSourceDescriptor(), event.getSourceJobLocator());
			// Cancelling comes before the lookup, so it happens even when no local job exists.
			spooler.getOMS2OMSService().cancelIncomingJob(interfaceJobID);
			final JobLocator locator = spooler.getJobHandler().getJobLocator(interfaceJobID);
			
			if(locator != null) {
				final SpoolJob job = spooler.getJobHandler().getJob(locator);
				
				if(job != null) {
					spooler.getJobHandler().addJobHistoryMessage(locator, "OMS2OMS: source job deleted");
					spooler.getJobHandler().setJobVariable(locator, "O2O_SOURCE_DELETED", "true");
					
					final Integer state = job.getState();
					// Jobs that already finished (green) or failed (red) keep their state. For
					// example, a running job is aborted, while a completed one is left alone.
					if(! SpoolJob.isRed(state) && ! SpoolJob.isGreen(state)) {
						spooler.getJobHandler().addJobHistoryMessage(locator, "OMS2OMS: synchronize job state -> ABORTED)");
						spooler.getJobHandler().abortJob(locator);
					}
				} else {
					log.warn("can't find destination-job to process source-job-deleted message. source-locator: " + event.getSourceJobLocator() + " source-descriptor: " + msg.getSourceDescriptor());
				}
			} else {
				log.warn("can't find destination-locator to process source-job-deleted message. source-locator: " + event.getSourceJobLocator() + " source-descriptor: " + msg.getSourceDescriptor());
			}
		}  catch(final Exception e) {
			log.error("can'r process source-job-deleted message", e);
		}	
	}

}

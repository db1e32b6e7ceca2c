/*
 * Turns info-job and spool-job lifecycle events into side effects: OMS-to-OMS peer messages, SAP
 * and BCXOM status feedback, one-time job accounting, and delayed removal of printed info-jobs.
 * For info-job events, the OMS2OMS source is notified first. A BCXOM notification is then created,
 * and a readable status comment is computed and stored in the SAP_COMMENT job variable. The
 * notification is sent only when both the notification and the comment exist. Spool-job events
 * account green jobs and forward aborts to the destination OMS, and deletion walks child jobs
 * before notifying. Most outbound steps catch and log their own failures instead of propagating
 * them.
 */
package com.lh.spooler.workflow.event;

import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.TaskItem;
import com.lh.spooler.input.BCXOMInterfaceJobID;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.bcxom.BCXOMJobNotificationService;
import de.welreren.spooler.bcxom.InfoJobNotification;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.command.DestinationJobDeleted_MSG;
import de.welreren.spooler.oms2oms.command.DestinationJobStateUpdated_MSG;
import de.welreren.spooler.oms2oms.command.SourceJobDeleted_MSG;
import de.welreren.spooler.oms2oms.command.SourceJobStateUpdated_MSG;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class SystemJobEventListener extends InfoJobEventListenerAdapter implements SpoolJobEventListenerInt {

	private final static Logger log = Logger.getLogger("spooler.system.job-event-listener");

	private final AbstractJobHandler jobHandler;
	private final SpoolerInt spooler;
	private final BCXOMJobNotificationService bcxomNotificationService;

	/**
	 * Delay handed to removeJobWithDelay once a READYDELETE info-job reaches PRINTED.
	 */
	private final long readyDeleteDelay;
	
	public SystemJobEventListener(SpoolerInt aSpooler, 
					AbstractJobHandler aJobHandler, BCXOMJobNotificationService aBCXOMNotificationService) {
		this.jobHandler = aJobHandler;
		this.spooler = aSpooler;

		spooler.getConfig();
		// The configured value is multiplied by 1000, so the default of 30 gives 30000.
		this.readyDeleteDelay = 1000 * 
					Config.getIntProperty("spooler.job-handler.ready-delete-delay", 30);
		this.bcxomNotificationService = aBCXOMNotificationService;
	}

	/**
	 * The OMS2OMS notification runs first and ready-delete runs last; both swallow their own
	 * errors, so a failure in either does not block the BCXOM/SAP step.
	 */
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) {
		notifyO2ODestinationJobStateUpdated(aInfoJob, aJob, aOldState, aNewState);

		InfoJobNotification notification = this.bcxomNotificationService.createNotification(aInfoJob); 
		String comment = notifySAPJobStateUpdated(aInfoJob, aJob, aNewState);
		// The comment is null for jobs that are neither SAP nor BCXOM, for the CREATENEW, NON and
		// CONVERTING states, and when building the feedback threw; in each of these cases no BCXOM
		// notification is sent.
		if (comment != null && notification != null) {
			log.trace("Sending notification: ["+aNewState+"]: "+comment);
			// The same notification object carries both the new message and the new state in one
			// send.
			this.bcxomNotificationService.sendNotification(notification.updateMessage(comment).updateState(aNewState));
		}

		processReadyDelete(aInfoJob, aNewState);
	}

	/**
	 * The destination notice for the info-job goes out before its children are handled, and each
	 * child subtree then sends its own source-deleted notices.
	 */
	public void infoJobDeleted(InfoJob aInfoJob) {
		notifyO2ODestinationJobDeleted(aInfoJob);

		for (Iterator<SpoolJob> it = aInfoJob.getChilds().iterator(); it.hasNext();) {
			SpoolJob curJob = it.next();
			spoolJobDeleted(curJob);
		}
		
		// Unlike the state-update path, deletion sends the BCXOM notification whenever one was
		// created, with no comment required.
		InfoJobNotification notification = this.bcxomNotificationService.createNotification(aInfoJob); 
		notifySAPJobDeleted(aInfoJob);
		if (notification != null)
			this.bcxomNotificationService.sendNotification(notification.markAsDeleted());
	}

	public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
		// Accounting and the OMS2OMS notice share one try block, so an exception thrown while
		// accounting skips the abort notification for this event.
		try {
			checkToProcessJobAccounting(aJob, aNewState);
			notifyO2OSourceJobStateUpdated(aJob, aOldState, aNewState);
		}
		catch (Throwable t) {
			log.error("can't process spool-job-state-updated event", t);
		}
	}
	
	/**
	 * Creation of a spool job needs no side effect here; only info-job creation reports to
	 * SAP/BCXOM.
	 */
	public void spoolJobCreated(SpoolJob aJob) {
	} 

	@Override
	public void infoJobCreated(InfoJob aInfoJob) {
		// An InfoJob is passed where notifySAPJobCreated takes a SpoolJob, so InfoJob is a
		// SpoolJob subtype.
		InfoJobNotification notification = this.bcxomNotificationService.createNotification(aInfoJob);
		String comment = notifySAPJobCreated(aInfoJob);
		if (comment != null && notification != null)
			this.bcxomNotificationService.sendNotification(notification.updateMessage(comment));
	}

	/**
	 * Depth-first: every descendant is processed before its parent's own source-deleted notice is
	 * sent.
	 */
	public void spoolJobDeleted(SpoolJob aJob) {
		for (Iterator<SpoolJob> it = aJob.getChilds().iterator(); it.hasNext();) {
			SpoolJob curJob = it.next();
			spoolJobDeleted(curJob);
		}
		notifyO2OSourceJobDeleted(aJob);
	}



	// ------------------------------------------------------------------------------------------------
	//
	// oms2oms part
	//
	// ------------------------------------------------------------------------------------------------
	
	private void notifyO2ODestinationJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob,
					Integer aOldState, Integer aNewState) {
		try {
			// Only info-jobs received from another OMS report back to their source.
			if (aInfoJob.isOMS2OMSJob()) {
				// Once the source has reported its own deletion, messages to it are suppressed.
				if (!aInfoJob.getBooleanVariable("O2O_SOURCE_DELETED")) {
					// The cast relies on OMS2OMS jobs carrying an OMS2OMSInterfaceJobID; a
					// ClassCastException would end up in the catch below as a warning.
					OMS2OMSInterfaceJobID interfaceJobID =
									(OMS2OMSInterfaceJobID)aInfoJob.getInterfaceJobID();
					// The message pairs the source-side locator from the interface ID with this
					// side's locator so the peer can match the job.
					spooler.getOMS2OMSService().transferMessage(
									interfaceJobID.getSourceDescriptor(),
									new DestinationJobStateUpdated_MSG(
																interfaceJobID.getJobLocator(), 
																aInfoJob.getJobLocator(),
																aOldState, aNewState));
				}
				else {
					log.debug("skip oms2oms notification -> source-job-deleted = true, job-locator:"+
									aInfoJob.getJobLocator());
				}
			}

		}
		catch (Throwable t) {
			log.warn("can't fire oms2oms destination-state-updated event", t);
		}
	}

	private void notifyO2ODestinationJobDeleted(InfoJob aInfoJob) {
		try {
			if (aInfoJob.isOMS2OMSJob()) {
				if (!aInfoJob.getBooleanVariable("O2O_SOURCE_DELETED")) {
					OMS2OMSInterfaceJobID interfaceJobID =
									(OMS2OMSInterfaceJobID)aInfoJob.getInterfaceJobID();
					// The state at the moment of deletion is reported, since no transition is
					// involved here.
					spooler.getOMS2OMSService().transferMessage(
									interfaceJobID.getSourceDescriptor(),
									new DestinationJobDeleted_MSG(
																interfaceJobID.getJobLocator(),
																aInfoJob.getJobLocator(),
																aInfoJob.getState()));
				}
				else {
					log.debug("skip oms2oms notification -> source-job-deleted = true, job-locator:"+
									aInfoJob.getJobLocator());
			}
			}

		}
		catch (Throwable t) {
			log.warn("can't fire oms2oms destination-job-deleted event", t);
		}
	}

	private void notifyO2OSourceJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
		try {
			// Only the ABORTED state is forwarded, and only for jobs that were transferred to
			// another OMS; every other transition stays local.
			if (SpoolJob.ABORTED.equals(aNewState) && aJob.getBooleanVariable("O2O_TRANSFERED")) {
				String protocol = aJob.getVar("O2O_DESTINATION_PROTOCOL");
				String host = aJob.getVar("O2O_DESTINATION_HOST");
				String port = aJob.getVar("O2O_DESTINATION_PORT");
				// Only host and port are checked; protocol may still be null when it is handed to
				// the descriptor.
				if (host != null && port != null) {
					if (!aJob.getBooleanVariable("O2O_DESTINATION_DELETED")) {
						// Builds the same HTTP descriptor that getDestinationDescriptor returns.
						HTTPOMS2OMSReceiverDescriptor destination = new HTTPOMS2OMSReceiverDescriptor(protocol,
																								host, port);
						spooler.getOMS2OMSService().transferMessage(destination,
																new SourceJobStateUpdated_MSG(aJob.getJobLocator(), aNewState));

					}
					else {
						log.info("skip oms2oms notification -> destination-job-deleted = true, job-locator:"+
										aJob.getJobLocator());
					}
				}
				else {
					log.error("can't notify oms2oms about source-job-state-updated event, not valid o2o-destination. host: "+host+" port: "+port);
				}
			}
		}
		catch (Throwable t) {
			log.warn("can't notify oms2oms about source-job-state-updated event", t);
		}
	}

	private void notifyO2OSourceJobDeleted(SpoolJob aJob) {
		try {
			// Unlike the state-update path, deletion is forwarded for transferred jobs whatever
			// their state.
			if (aJob.getBooleanVariable("O2O_TRANSFERED")) {

				String protocol = aJob.getVar("O2O_DESTINATION_PROTOCOL");
				String host = aJob.getVar("O2O_DESTINATION_HOST");
				String port = aJob.getVar("O2O_DESTINATION_PORT");
				if (host != null && port != null) {
					if (!aJob.getBooleanVariable("O2O_DESTINATION_DELETED")) {
						spooler.getOMS2OMSService().transferMessage(
										getDestinationDescriptor(protocol, host, port),
										new SourceJobDeleted_MSG(aJob.getJobLocator(), aJob.getState()));
					}
					else {
						log.info("skip oms2oms notification -> destination-job-deleted = true, job-locator:" +
										aJob.getJobLocator());
					}
				}
				else {
					log.error("can't notify oms2oms about source-job-deleted event, not valid o2o-destination. host: "+host+" port: "+port);
				}
			}
		}
		catch (Throwable t) {
			log.warn("can't notify oms2oms about source-job-deleted event", t);
		}
	}


	/**
	 * Every destination is addressed over HTTP, whatever transport the protocol string names.
	 */
	private OMS2OMSReceiverDescriptor getDestinationDescriptor(String aProtocol, String aHost, String aPort) {
		return new HTTPOMS2OMSReceiverDescriptor(aProtocol, aHost, aPort);
	}


	// ------------------------------------------------------------------------------------------------
	//
	// accounting part
	//
	// ------------------------------------------------------------------------------------------------
	
	private void checkToProcessJobAccounting(SpoolJob aJob, Integer aNewState) {
		// Accounting happens at most once per job: isAccounted guards repeat green states. The
		// flag is set only after accountJob returns, so if accountJob throws, a later green state
		// tries again.
		if (SpoolJob.isGreen(aNewState)) {
			TaskItem taskItem = aJob.getTaskItem();
			if (taskItem != null && taskItem.isAccountActiv() && !aJob.isAccounted()) {
				taskItem.accountJob(aJob);
				// mark as accounted
				aJob.setAccounted(true);
			}
		}
	}
	
	// ------------------------------------------------------------------------------------------------
	//
	// SAP part
	//
	// ------------------------------------------------------------------------------------------------

	private void notifySAPJobDeleted(InfoJob aInfoJob){
		try {
			// A missing SAP server silently skips the remove message instead of failing.
			if (aInfoJob.isSAPJob() && spooler.getSAPServer() != null) {
				spooler.getSAPServer().sendRemoveJob(aInfoJob.getLFN()); // send delete-job to SAP
			}
		}
		catch (Exception e) {
			log.error("can't send to SAP remove-job message", e);
		}
	}

	private String notifySAPJobCreated(SpoolJob aSpoolJob) {
		// Non-SAP, non-BCXOM jobs get no comment, which makes infoJobCreated skip its
		// notification.
		if (!aSpoolJob.isSAPJob() && !(aSpoolJob.getInterfaceJobID() instanceof BCXOMInterfaceJobID))
			return null;
		return setSAPComment(aSpoolJob, Config.res.getString("InfoJob_create_new"));
	}

	private String notifySAPJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aNewState) {

		// This default survives only in the final else branch, which produces "unknown state: "
		// followed by the integer state.
		String comment = "unknown";

		try {
			// send message only for SAP or BCXOM jobs and not for a creation & non & converting message

			if ((!aInfoJob.isSAPJob() && !(aInfoJob.getInterfaceJobID() instanceof BCXOMInterfaceJobID) ) || aNewState.equals(SpoolJob.CREATENEW) ||
							aNewState.equals(SpoolJob.NON) ||
							aNewState.equals(SpoolJob.CONVERTING))
				return null;

			// The lookup runs for every reported state, but only the waiting, printing,
			// delivery-problem and hold-on branches use the descriptor.
			PrinterDescriptor printerDescriptor = getPrinterDescriptor(aJob);
			if (aNewState.equals(SpoolJob.PRINTED)) {
				comment = Config.res.getString("InfoJob_Print_successful_ID_",
								new String[] {""+aInfoJob.getJobID()});
			} else if (aNewState.equals(SpoolJob.REPRINTED)) {
				comment = Config.res.getString("InfoJob_Reprint_successful_ID_",
								new String[] {""+aInfoJob.getJobID()});
			} else if (aNewState.equals(SpoolJob.PROCESSING)) {
				comment = Config.res.getString("InfoJob_in_processing__",
								new String[] {""+aInfoJob.getJobID(),aJob.getVar("SHOWNAME")});
			} else if (aNewState.equals(SpoolJob.WAITINGFORPRINTER)) {
				// SHOWNAME-based text is the fallback; when a descriptor is found it is replaced
				// by a paused or queued message naming the printer.
				comment = Config.res.getString("InfoJob_waiting_in_Queue")+ aJob.getVar("SHOWNAME");
				if (printerDescriptor != null) {
					if (printerDescriptor.isPaused()) {
						comment = Config.res.getString("InfoJob_printer___is_hold_on",
										new String[] {printerDescriptor.getName()});
					}
					else {
						comment = Config.res.getString("InfoJob_waiting_in_Queue__",
										new String[] {printerDescriptor.getName()});
					}
				}
			} else if (aNewState.equals(SpoolJob.PRINTING)) {
				comment = Config.res
						.getString("InfoJob_processing_on_Printer")+ aJob.getVar("SHOWNAME");
				if (printerDescriptor != null) {
					comment = Config.res.getString("InfoJob_processing_on_Printer__",
									new String[] {printerDescriptor.getName()});
				}
			} else if (aNewState.equals(SpoolJob.DELIVERYPROBLEM)) {
				// Without a descriptor the printer-name placeholder is filled with an empty
				// string; with one, the printer's last error is appended after a space.
				comment = Config.res.getString("InfoJob_delivery_problem_on_Printer__",
								new String[] {""});
				if (printerDescriptor != null) {
					comment = Config.res.getString("InfoJob_delivery_problem_on_Printer__",
									new String[] {printerDescriptor.getName()});
					comment = comment+" "+printerDescriptor.getLastError();
				}
			} else if (aNewState.equals(SpoolJob.ABORTED)) {
				comment = Config.res.getString("InfoJob_print_job_aborted");
			} else if (aNewState.equals(SpoolJob.FAILED)) {
				// The FAILED text is built directly as "(jobId)" plus the job's last error,
				// bypassing the resource bundle.
				comment = "("+aInfoJob.getJobID()+")"+aJob.getLastError();
			} else if (aNewState.equals(SpoolJob.POSSIBLEPRINTED)) {
				comment = Config.res.getString("InfoJob_possibly_printed_no_correct_answer");
			} else if (aNewState.equals(SpoolJob.POSSIBLEPRINTED_YELLOW)) {
				comment = Config.res.getString("InfoJob_possibly_printed_waiting_for_answer");
			} else if (aNewState.equals(SpoolJob.PRINTERHOLDON)){
				comment = Config.res.getString("InfoJob_printer___is_hold_on");
				
				if (printerDescriptor != null) {
					comment = Config.res.getString("InfoJob_printer___is_hold_on",
									new String[] {printerDescriptor.getName()});
				}
			} else if (aNewState.equals(SpoolJob.SCHEDULED)){
				comment = Config.res.getString("InfoJob_scheduled");
			}
			else {
				comment = comment + " state: " + aNewState;
			}

			// SAP receives the normalized comment, while the raw comment (which may still contain
			// newlines) is what the method returns for BCXOM.
			String convertedComment = setSAPComment(aInfoJob, comment);
			
			// BCXOM-only jobs get the SAP_COMMENT variable updated and the comment returned, but
			// no SAP call.
			if (aInfoJob.isSAPJob()) {
				spooler.getSAPServer().setjobstate(aInfoJob.isImported(), aInfoJob.getLFN(),
								convertedComment, aNewState); // send feedback to SAP
			}
			
			log.trace(aInfoJob+"["+aNewState+"], updated at: "+aInfoJob.getStateUpdatedTime()+", message: "+
							aInfoJob.getSAPComment()+" / "+comment);
			return comment;
		}
		catch (Throwable t) {
			log.error("---SAP---> can't send feedback   info-job: "+aInfoJob.getJobLocator()+"  job: "+aJob.getJobLocator()+
							"  state: "+ SpoolJob.getStateName(aNewState)+" imported: "+aInfoJob.isImported()+
							"  lfn: "+aInfoJob.getLFN(), t);
			// Returning null here suppresses the BCXOM notification in infoJobStateUpdated.
			return null;
		}
	}
	
	/**
	 * Normalizes the comment and stores it as SAP_COMMENT. For example, " Done\nok " becomes "Done
	 * ok", and text that is blank after trimming is replaced by the job's state name.
	 */
	private String setSAPComment(SpoolJob aSpoolJob, String aComment) {
		String convertedComment = aComment.replace('\n', ' ');
		convertedComment = convertedComment.trim();
		convertedComment =
						convertedComment.length() == 0 ? SpoolerUtil.getJobStateName(aSpoolJob.getState()) :
										convertedComment;
		// A failed write is only logged, and the normalized text is still returned to the caller.
		try {
			jobHandler.setJobVariable(aSpoolJob.getJobLocator(), "SAP_COMMENT", convertedComment);
		}
		catch (Exception e) {
			log.warn("can't update SAP_COMMENT variable: "+convertedComment, e);
		}
		return convertedComment;
	}
	
	private void processReadyDelete(InfoJob aInfoJob, Integer aNewState) {
		try {
			// Only PRINTED triggers removal; REPRINTED does not.
			if (SpoolJob.PRINTED.equals(aNewState)) {
				String activStr = aInfoJob.getVar("READYDELETE");
				// The READYDELETE variable must equal "true", ignoring case; a missing variable or
				// any other value keeps the job.
				if (activStr != null && activStr.equalsIgnoreCase("true")) {
					
					this.jobHandler.removeJobWithDelay(aInfoJob.getJobLocator(), readyDeleteDelay);
				}
			}
		}
		catch (Throwable t) {
			log.error("can't perfom ready-delete check", t);
		}
	}
	
	private PrinterDescriptor getPrinterDescriptor(SpoolJob aJob) {
		PrinterDescriptor result = null;
		String locatorString = aJob.getVar("PRINTER_LOCATOR");
		if (locatorString != null) {
			try {
				// The PRINTER_LOCATOR variable must parse as a long; a parse or lookup failure is
				// logged and yields null, so callers fall back to the SHOWNAME-based text.
				result = this.spooler.getPrinterManager().findPrinterDescriptorByLocator(new PrinterLocator(new Long(locatorString)));
			} catch (Exception e) {
				log.error("can't get printer descriptor", e);
			}
		}
		return result;
	}
}

/*
 * Turns info-job and spool-job events into outside feedback: messages to oms2oms peers, state
 * comments to the SAP server and notifications to the BCXOM service. Info-job events report to the
 * oms2oms source system and build a state comment. That comment is stored normalized as
 * SAP_COMMENT and sent to SAP, while the raw text goes to BCXOM, and printed ready-delete
 * info-jobs are scheduled for removal. Spool-job events account green jobs once and tell an
 * oms2oms destination when a transferred job is aborted or deleted. Deletions handle child jobs
 * before the parent. Most helpers catch and log their own failures, so one failing channel does
 * not block the next.
 */
package com.lh.spooler.workflow.event;

import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.TaskItem;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;
import com.lh.spooler.input.SAPInterfaceJobID;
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

/**
 *  System listener for info-job and spool-job events: oms2oms, SAP and BCXOM notifications,
 *  job accounting and ready-delete handling.
 */
public class SystemJobEventListener
extends InfoJobEventListenerAdapter
implements SpoolJobEventListenerInt
{
    private final static Logger log = Logger.getLogger("spooler.system.job-event-listener");

    //Some references to the services we depend on.
    private final SpoolerInt spooler;
    private final AbstractJobHandler jobHandler;
    private final BCXOMJobNotificationService bcxomNotificationService;
    /**
     * Milliseconds before a printed ready-delete info-job is removed; the property is read in
     * seconds, so the default 30 becomes 30000.
     */
    private final long readyDeleteDelay;

    /** 
     *  Create a new SystemJobEventListener.
     *  
     *  @param aSpooler A reference to the main Spooler.
     *  @param aJobHandler A reference to the JobHandler.
     *  @param aBCXOMNotificationService A reference to the BCXOM notification service.
     */
    public SystemJobEventListener(SpoolerInt aSpooler, AbstractJobHandler aJobHandler, BCXOMJobNotificationService aBCXOMNotificationService)
    {
        this.jobHandler = aJobHandler;
        this.spooler = aSpooler;
        spooler.getConfig();
        this.readyDeleteDelay = 1000 * Config.getIntProperty("spooler.job-handler.ready-delete-delay", 30);  // Default is 30 seconds.
        this.bcxomNotificationService = aBCXOMNotificationService;
    }

    /**
     * A job state has been updated upstream.
     * 
     * @param aInfoJob A ref to the parent InfoJob
     * @param aJob A ref to the associated SpoolJob
     * @param aOldState A ref to the Old State
     * @param aNewState A ref to the New State
     */    
    public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
    {
        // Order matters: the oms2oms notice goes first, the SAP comment is built before the BCXOM
        // send, and ready-delete runs last whatever the notifications did.
        this.notifyO2ODestinationJobStateUpdated(aInfoJob, aJob, aOldState, aNewState);
        // The notification is created before the SAP comment is stored; its message is replaced
        // with that comment through updateMessage before sending.
        final InfoJobNotification notification = bcxomNotificationService.createNotification(aInfoJob);
        final String comment = this.notifySAPJobStateUpdated(aInfoJob, aJob, aNewState);
        // A null comment (non-SAP job, skipped state or SAP failure) or a missing notification
        // means BCXOM gets nothing for this state change.
        if(comment != null && notification != null){
        	log.trace("Sending notification: ["+aNewState+"]: "+comment);
            bcxomNotificationService.sendNotification(notification
            		.updateMessage(comment)
            		.updateState(aNewState));
        }
        this.processReadyDelete(aInfoJob, aNewState);
    }

    /**
     * Infojob has been deleted. Handle the deletion of all of its children.
     * 
     * @param aInfoJob A Ref to the InfoJob being deleted.
     */
    public void infoJobDeleted(InfoJob aInfoJob)
    {
        // Each child goes through spoolJobDeleted, which recurses into grandchildren, before SAP
        // is told and BCXOM gets the deleted mark.
        this.notifyO2ODestinationJobDeleted(aInfoJob);
        Iterator<SpoolJob> it = aInfoJob.getChilds().iterator();
        while(it.hasNext())
        {
            this.spoolJobDeleted(it.next());
        }
        
        // Notify listeners
        final InfoJobNotification notification = bcxomNotificationService.createNotification(aInfoJob);
        this.notifySAPJobDeleted(aInfoJob);
        if(notification != null){
            // The deleted mark does not depend on a SAP comment; only a null notification
            // suppresses it.
            bcxomNotificationService.sendNotification(notification.markAsDeleted());
        }
    }

    public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState)
    {
        try
        {
            // Both steps share one try block, so an exception from accounting skips the oms2oms
            // notice for this event.
            this.checkToProcessJobAccounting(aJob, aNewState);
            this.notifyO2OSourceJobStateUpdated(aJob, aOldState, aNewState);
        }
        catch(Throwable t)
        {
            log.error("can't process spool-job-state-updated event", t);
        }
    }
    
    //Do Nothing
    public void spoolJobCreated(SpoolJob aJob) {}
    
    public void infoJobCreated(InfoJob aInfoJob) 
    {
    	final InfoJobNotification notification = bcxomNotificationService.createNotification(aInfoJob);
    	// notifySAPJobCreated returns null for non-SAP jobs, so only SAP jobs get a BCXOM message
    	// on creation, carrying the comment but no state.
    	final String comment = this.notifySAPJobCreated(aInfoJob);
    	if(comment != null && notification != null){
            bcxomNotificationService.sendNotification(notification.updateMessage(comment));
    	}
    }
    
    public void spoolJobDeleted(SpoolJob aJob)
    {
        // Children are handled depth-first before this job's own oms2oms notice, so a destination
        // hears about the children first.
        Iterator<SpoolJob> it = aJob.getChilds().iterator();
        while(it.hasNext())
        {
            this.spoolJobDeleted(it.next());
        }
        this.notifyO2OSourceJobDeleted(aJob);
    }
    
    /**
     * Reports to the system this info-job was received from; skipped when the job is not oms2oms
     * or the O2O_SOURCE_DELETED flag says the source is gone.
     */
    private void notifyO2ODestinationJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob,  Integer aOldState, Integer aNewState)
    {
        try
        {
            if(aInfoJob.isOMS2OMSJob())
            {
                if(!aInfoJob.getBooleanVariable("O2O_SOURCE_DELETED"))
                {
                    // The cast relies on oms2oms jobs carrying an OMS2OMSInterfaceJobID; a
                    // mismatch throws and ends up as the warning below.
                    OMS2OMSInterfaceJobID interfaceJobID = (OMS2OMSInterfaceJobID)aInfoJob.getInterfaceJobID();
                    // The message pairs the source-side locator from the interface ID with this
                    // info-job's own locator.
                    spooler.getOMS2OMSService().transferMessage(interfaceJobID.getSourceDescriptor(), 
                            new DestinationJobStateUpdated_MSG(interfaceJobID.getJobLocator(), aInfoJob.getJobLocator(), aOldState,aNewState));
                }
                else
                {
                    log.debug("skip oms2oms notification -> source-job-deleted = true, job-locator:"+aInfoJob.getJobLocator());
                }
            }
            
        }
        catch(Throwable t)
        {
            log.warn("can't fire oms2oms destination-state-updated event", t);
        }
    }

    private void notifyO2ODestinationJobDeleted(InfoJob aInfoJob)
    {
        try
        {
            if(aInfoJob.isOMS2OMSJob())
            {
                if(!aInfoJob.getBooleanVariable("O2O_SOURCE_DELETED"))
                {
                    OMS2OMSInterfaceJobID interfaceJobID = (OMS2OMSInterfaceJobID)aInfoJob.getInterfaceJobID();
                    // Same checks as the state notice, but the message carries the info-job's
                    // current state instead of an old and new pair.
                    spooler.getOMS2OMSService().transferMessage(interfaceJobID.getSourceDescriptor(),
                            new DestinationJobDeleted_MSG(interfaceJobID.getJobLocator(), aInfoJob.getJobLocator(), aInfoJob.getState()));
                }
                else
                {
                    log.debug("skip oms2oms notification -> source-job-deleted = true, job-locator:"+aInfoJob.getJobLocator());
                }
            }
        }
        catch(Throwable t)
        {
            log.warn("can't fire oms2oms destination-job-deleted event", t);
        }
    }

    private void notifyO2OSourceJobStateUpdated(SpoolJob aJob,  Integer aOldState, Integer aNewState)
    {
        try
        {
            // Only the ABORTED state is forwarded to the destination; every other state change is
            // ignored here.
            if(SpoolJob.ABORTED.equals(aNewState))
            {
                // O2O_TRANSFERED marks jobs that were sent on; their destination address is
                // rebuilt from three job variables.
                if(aJob.getBooleanVariable("O2O_TRANSFERED"))
                {
                    String protocol = aJob.getVar("O2O_DESTINATION_PROTOCOL");
                    String host = aJob.getVar("O2O_DESTINATION_HOST");
                    String port = aJob.getVar("O2O_DESTINATION_PORT");
                    // Only host and port are required; a null protocol is passed to the descriptor
                    // as is.
                    if((host != null) && (port != null))
                    {
                        if(!aJob.getBooleanVariable("O2O_DESTINATION_DELETED"))
                        {
                            HTTPOMS2OMSReceiverDescriptor destination = new HTTPOMS2OMSReceiverDescriptor(protocol, host, port);
                            spooler.getOMS2OMSService().transferMessage(destination,new SourceJobStateUpdated_MSG(aJob.getJobLocator(),aNewState));
                        }
                        else
                        {
                            log.info("skip oms2oms notification -> destination-job-deleted = true, job-locator:"+aJob.getJobLocator());
                        }
                    }
                    else
                    {
                        log.error("can't notify oms2oms about source-job-state-updated event, not valid o2o-destination. host: " + host+" port: "+port);
                    }
                }
            }
            
        }
        catch(Throwable t)
        {
            log.warn("can't notify oms2oms about source-job-state-updated event", t);
        }
    }
    
    private void notifyO2OSourceJobDeleted(SpoolJob aJob)
    {
        try
        {
            // Deletion is forwarded in any state, under the same transfer, address and
            // destination-deleted checks as the aborted notice.
            if(aJob.getBooleanVariable("O2O_TRANSFERED")) {
                String protocol = aJob.getVar("O2O_DESTINATION_PROTOCOL");
                String host = aJob.getVar("O2O_DESTINATION_HOST");
                String port = aJob.getVar("O2O_DESTINATION_PORT");
                if((host != null) && (port != null)) {
                    if(!aJob.getBooleanVariable("O2O_DESTINATION_DELETED")) {
                        spooler.getOMS2OMSService().transferMessage(getDestinationDescriptor(protocol, host, port),
                                new SourceJobDeleted_MSG(aJob.getJobLocator(),aJob.getState()));
                    } else {
                        log.info("skip oms2oms notification -> destination-job-deleted = true, job-locator:"+aJob.getJobLocator());
                    }
                } else {
                    log.error("can't notify oms2oms about source-job-deleted event, not valid o2o-destination. host: " + host+" port: "+port);
                }
            }
        } catch(Throwable t) {
            log.warn("can't notify oms2oms about source-job-deleted event", t);
        }
    }

    /**
     * Every oms2oms destination built here uses the HTTP descriptor.
     */
    private OMS2OMSReceiverDescriptor getDestinationDescriptor(String aProtocol, String aHost, String aPort)
    {
        return new HTTPOMS2OMSReceiverDescriptor(aProtocol, aHost, aPort);
    }

    
   
    /**
     * Check to see if this job should be flagged as handled.
     * 
     * @param aJob A ref to the SpoolJob
     * @param aNewState The current state of said job.
     */
    private void checkToProcessJobAccounting(SpoolJob aJob, Integer aNewState)
    {
        // Accounting happens only on a green state and only once: the accounted flag is set after
        // accountJob, so a later green update for the same job is skipped. Jobs without a task
        // item or with accounting inactive are never marked.
        if(SpoolJob.isGreen(aNewState))
        {
            TaskItem taskItem = aJob.getTaskItem();
            if(taskItem != null && taskItem.isAccountActiv() && !aJob.isAccounted())
            {
                taskItem.accountJob(aJob);
                aJob.setAccounted(true);
            }
        }
    }



    
    /**
     * Check to notify as the job has been created.
     * 
     * @param aSpoolJob A ref to the created job
     */
    private String notifySAPJobCreated(SpoolJob aSpoolJob)
    {
		// Returns the normalized creation comment, which setBCXOMComment also stores in
		// SAP_COMMENT, or null for non-SAP jobs.
		return aSpoolJob.isSAPJob() ? 
				this.setBCXOMComment(aSpoolJob, Config.res.getString("InfoJob_create_new")) 
					: null;
    }
    
    /**
     * Check to send the latest comment out to BCXOM
     * 
     * @param aInfoJob
     * @param aJob
     * @param aNewState
     */
    private String notifySAPJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aNewState)
    {
        // The default only surfaces for unlisted states; a state value 42, for example, gives the
        // comment "unknown state: 42".
        String comment = "unknown";
        
        // A null return, here or from the catch, tells the caller to skip BCXOM; a null aNewState
        // throws inside the try and also yields null.
        try
        {
        	// Only SAP (XOM and BCXOM) jobs in relevant states get a comment.
            if((!aInfoJob.isSAPJob() && !(aInfoJob.getInterfaceJobID() instanceof SAPInterfaceJobID))
            		|| aNewState.equals(SpoolJob.CREATENEW) 
            		|| aNewState.equals(SpoolJob.NON) 
            		|| aNewState.equals(SpoolJob.CONVERTING) ){ 
      			return null;
       		}
            // Null when the job has no PRINTER_LOCATOR or the lookup fails; the printer-aware
            // branches then keep their generic text.
            final PrinterDescriptor printerDescriptor = getPrinterDescriptor(aJob);
            if(aNewState.equals(SpoolJob.PRINTED))
            {
                // PRINTED and REPRINTED comments carry only the info-job ID; PROCESSING also
                // carries the job's SHOWNAME.
                comment = Config.res.getString("InfoJob_Print_successful_ID_",new String[] {aInfoJob.getJobID() + ""});
            }
            else if (aNewState.equals(SpoolJob.REPRINTED))
            {
                comment = Config.res.getString("InfoJob_Reprint_successful_ID_",new String[] {aInfoJob.getJobID() + ""});
            }
            else if (aNewState.equals(SpoolJob.PROCESSING))
            {
                comment = Config.res.getString("InfoJob_in_processing__",new String[] {aInfoJob.getJobID() + "", aJob.getVar("SHOWNAME")});
            }
            else if (aNewState.equals(SpoolJob.WAITINGFORPRINTER))
            {
                // The generic text appends the job's SHOWNAME; a known printer replaces it with a
                // paused or queued message naming the printer.
                comment = Config.res.getString("InfoJob_waiting_in_Queue") + aJob.getVar("SHOWNAME");
                if(printerDescriptor != null){
                	if(printerDescriptor.isPaused()){
                        comment = Config.res.getString("InfoJob_printer___is_hold_on",new String[] {printerDescriptor.getName()});
                	}else {
                		comment = Config.res.getString("InfoJob_waiting_in_Queue__", new String[] {printerDescriptor.getName()});
                	}
                }
            }
            else if (aNewState.equals(SpoolJob.PRINTING))
            {
                comment = Config.res.getString("InfoJob_processing_on_Printer") + aJob.getVar("SHOWNAME");
                if(printerDescriptor != null){
                	comment = Config.res.getString("InfoJob_processing_on_Printer__",new String[] {printerDescriptor.getName()});
                }
            }
            else if (aNewState.equals(SpoolJob.DELIVERYPROBLEM))
            {
                // Without a printer the name argument is empty; with one, the printer's last error
                // is appended after a space.
                comment = Config.res.getString("InfoJob_delivery_problem_on_Printer__",new String[] {""});
                if(printerDescriptor != null){
                	comment = Config.res.getString("InfoJob_delivery_problem_on_Printer__",new String[] {printerDescriptor.getName()});
                	comment = comment + " " + printerDescriptor.getLastError();
                }
            }
            else if (aNewState.equals(SpoolJob.ABORTED))
            {
                comment = Config.res.getString("InfoJob_print_job_aborted");
            }
            else if(aNewState.equals(SpoolJob.FAILED))
            {
                // Not taken from resources: job ID 7 failing with last error "timeout" gives
                // "(7)timeout", with no space between.
                comment = "(" + aInfoJob.getJobID() + ")" + aJob.getLastError();
            }
            else if (aNewState.equals(SpoolJob.POSSIBLEPRINTED))
            {
                comment = Config.res.getString("InfoJob_possibly_printed_no_correct_answer");
            }
            else if (aNewState.equals(SpoolJob.POSSIBLEPRINTED_YELLOW))
            {
                comment = Config.res.getString("InfoJob_possibly_printed_waiting_for_answer");
            }
            else if (aNewState.equals(SpoolJob.PRINTERHOLDON))
            {
                // Same resource key as the paused-printer case under WAITINGFORPRINTER; the
                // printer name is filled in only when the printer is known.
                comment = Config.res.getString("InfoJob_printer___is_hold_on");
                if(printerDescriptor != null){
                	comment = Config.res.getString("InfoJob_printer___is_hold_on",new String[] {printerDescriptor.getName()});
                }
            }
            else if (aNewState.equals(SpoolJob.SCHEDULED))                {
                comment = Config.res.getString("InfoJob_scheduled");
            }
            else
            {
            	comment = comment + " state: "+aNewState; 
            }
            
            // The stored comment is normalized and sent to SAP, but the raw text is returned and sent to BCXOM.
            String convertedComment = setBCXOMComment(aInfoJob, comment);
            // SAP feedback needs a SAPInterfaceJobID; a job that only passes isSAPJob still gets
            // SAP_COMMENT stored and a BCXOM message. Any exception here makes the method return
            // null and so suppresses BCXOM too.
            if(aInfoJob.getInterfaceJobID() instanceof SAPInterfaceJobID)
            {
                spooler.getSAPServer().setjobstate(aInfoJob.isImported(), ((SAPInterfaceJobID)aInfoJob.getInterfaceJobID()).getLFN(),
                        convertedComment, aNewState); // send feedback to SAP
            }
            log.trace(aInfoJob +"["+aNewState+"], updated at: "+aInfoJob.getStateUpdatedTime() +", message: "+aInfoJob.getSAPComment()+" / "+comment);
        }
        catch(Throwable t)
        {
            log.error("---SAP---> can't send feedback "+"  info-job: "+aInfoJob.getJobLocator()+"  job: "+aJob.getJobLocator()+"  state: "+SpoolJob.getStateName(aNewState)+" imported: "+aInfoJob.isImported() , t);
            return null;
        }
        
        return comment;
    }

    
    /**
     * Tell SAP that a XOM job was deleted.
     * 
     * @param aInfoJob The deleted InfoJob
     */
    private void notifySAPJobDeleted(InfoJob aInfoJob)
    {
        try
        {
            // Only SAP interface jobs are removed on the SAP side, and only while a SAP server is
            // available.
            if(aInfoJob.getInterfaceJobID() instanceof SAPInterfaceJobID && spooler.getSAPServer() != null)
            {
                spooler.getSAPServer().sendRemoveJob(((SAPInterfaceJobID)aInfoJob.getInterfaceJobID()).getLFN()); // send delete-job to SAP
            }
        }
        catch(Exception e)
        {
            log.error("can't send to SAP remove-job message", e);
        }
    }

    /**
     * Set the default comment to show in BCXOM.
     * 
     * @param aSpoolJob The job to which this comment should relate.
     * @param aComment The custom comment for this job
     */
    private String setBCXOMComment(SpoolJob aSpoolJob, String aComment)
    {
        // Newlines become spaces and the ends are trimmed; text that is then empty, such as " \n
        // ", is replaced by the name of the job's current state.
        String convertedComment = aComment.replace('\n', ' ').trim();
        convertedComment = convertedComment.length() == 0 ? SpoolerUtil.getJobStateName(aSpoolJob.getState().intValue()) : convertedComment;
        try
        {
            // A failed store is only logged; the normalized text is still returned and sent on.
            jobHandler.setJobVariable(aSpoolJob.getJobLocator(), "SAP_COMMENT", convertedComment);
        }
        catch(Throwable t)
        {
            log.warn("can't update SAP_COMMENT variable: " + convertedComment, t);
        }
        return convertedComment;
    }

    
    /**
     * ReadyDelete Infojobs.
     * 
     * @param aInfoJob The parent InfoJob
     * @param aNewState The new state of the job
     */
    private void processReadyDelete(InfoJob aInfoJob, Integer aNewState)
    {
        try
        {
            // Only PRINTED triggers removal, and READYDELETE must equal "true" ignoring case, so
            // "TRUE" qualifies but "yes" does not; the job is then removed after readyDeleteDelay.
            if(SpoolJob.PRINTED.equals(aNewState))
            {
                String activStr = aInfoJob.getVar("READYDELETE");
                if(activStr != null && activStr.equalsIgnoreCase(Boolean.TRUE.toString()))
                {
                    jobHandler.removeJobWithDelay(aInfoJob.getJobLocator(), this.readyDeleteDelay);
                }
            }
        }
        catch(Throwable t)
        {
            log.error("can't perfom ready-delete check", t);
        }
    }
    
    /**
     * Retrieve the associated printer, if there is one at all.
     * 
     * @param aJob The SpoolJob in question
     * @return A ref to the printerDescriptor
     */
    private PrinterDescriptor getPrinterDescriptor(SpoolJob aJob)
    {
        PrinterDescriptor result = null;
        String locatorString = aJob.getVar("PRINTER_LOCATOR");
        if(locatorString != null)
        {
            try
            {
                // PRINTER_LOCATOR must hold a decimal long; a non-numeric value throws, is logged
                // and leaves the result null.
                result = spooler.getPrinterManager().findPrinterDescriptorByLocator(new PrinterLocator(new Long(locatorString)));
            }
            catch(Exception e)
            {
                 log.error("can't get printer descriptor", e);
            }
        }
        return result;
    }
}

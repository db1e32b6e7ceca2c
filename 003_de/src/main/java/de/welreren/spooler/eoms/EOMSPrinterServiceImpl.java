/*
 * Bridges spooler print jobs to remote EOMS printer processes. print either rejoins a process
 * whose session and process ID are already stored in the job's variables, or schedules a new one
 * and stores those IDs. In both cases it registers an EOMSProcess entry with the shared
 * EOMSProcessService. The service then calls back onUpdated, onTerminated, onExpired or
 * onCredentialsInvalidated, which turn process status and messages into the job's state, variables
 * and history. abort removes the entry, terminates the remote process and, for jobs that carry an
 * AKI spool ID, schedules an aki-cancel process. setEomsProcessService must run before start,
 * which registers this instance for callbacks; stop deregisters it.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.aki.AKIPrinterDriver;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.spooler.workflow.UnknownJobException;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.aki.AKIPrinterDriverDescriptor;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EOMSPrinterServiceImpl implements EOMSPrinterService,
		EOMSProcessListener {

	private static final Logger log = Logger.getLogger("spooler.eoms.printer-service");
	
	/**
	 * Tag set on every EOMSProcess this class creates. Each listener callback compares it with the
	 * entry's token and ignores entries that belong to other users of the shared process service.
	 */
	public static String EOMS_PRINTER_PROCESS_TOKEN = "eoms.printer-process";	
	
	/**
	 * Injected through the setter. start, stop, print and abort all dereference it, so it must be
	 * set before any of them runs.
	 */
	private EOMSProcessService eomsProcessService;
	
	public void setEomsProcessService(EOMSProcessService aEomsProcessService) {
		eomsProcessService = aEomsProcessService;
	}
	
	/**
	 * Registers this instance for the service's process events; without it this class gets no
	 * status callbacks for the processes it schedules.
	 */
	public void start() throws Exception {
		eomsProcessService.addListener(this);
		log.info("started");
	}
	
	public void stop() {
		eomsProcessService.removeListener(this);
		log.info("stopped");
	}
	
	public SpoolerInt getSpooler() {
		return Spooler.getSpoolerInstance();
	}
	
	/**
	 * Hands the job named by the command to an EOMS printer process, taking the invoker connection
	 * from the driver properties. Nothing happens when the locator resolves to no job.
	 */
	public void print(PrintJobCommand aCommand, Properties aProperties)
			throws Exception {
		
		SpoolerInt spooler = getSpooler();
		
		SpoolJob job = spooler.getJobHandler().getJob(aCommand.getJobLocator());
		if (job != null) {
			
			// retrieve/create EOMS session
			EOMSSession session = eomsProcessService.getSession(
					aProperties.getProperty("eoms.invoker.protocol", "http"), 
					aProperties.getProperty("eoms.invoker.host"), 
					aProperties.getProperty("eoms.invoker.port"), 
					aProperties.getProperty("eoms.invoker.user"), 
					aProperties.getProperty("eoms.invoker.password"));
			
			// Both variables are written at the end of a successful first scheduling. If both are
			// present, a process for this job already exists, so print rejoins it instead of
			// scheduling again.
			String sessionID = job.getVar("EOMS:SESSION");
			String processID = job.getVar("EOMS:PRINTER-PID");
			
			EOMSProcess eomsProcess = new EOMSProcess();
			eomsProcess.setToken(EOMS_PRINTER_PROCESS_TOKEN);
			eomsProcess.setProtocol(aProperties.getProperty("eoms.invoker.protocol", "http"));
			eomsProcess.setHost(aProperties.getProperty("eoms.invoker.host"));
			eomsProcess.setPort(aProperties.getProperty("eoms.invoker.port"));
			eomsProcess.setUser(aProperties.getProperty("eoms.invoker.user"));
			eomsProcess.setPassword(aProperties.getProperty("eoms.invoker.password"));
			
			eomsProcess.setJmsHost(session.getJmsHost());
			eomsProcess.setJmsPort(session.getJmsPort());
			eomsProcess.setSessionID(session.getSessionID());
			eomsProcess.setJobLocator(job.getJobLocator());
			
			if ((sessionID != null) && (processID != null)) {
				JobHandlerUtil.addJobHistoryMessage(job, "eoms printer-process already scheduled -> requesting status");
			
				// Long.valueOf throws NumberFormatException for a non-numeric stored ID, and this
				// happens outside the try, so the exception leaves print.
				eomsProcess.setProcessID(Long.valueOf(processID));
				try {
					session.joinProcess(eomsProcess.getProcessID(), sessionID);
					
					// process is listened (now) -> all callbacks will handled
					// by event listener (onTerminated(), onExpired() ...
					
					eomsProcessService.add(eomsProcess);
				} 
				catch (Exception e) {
					// fallback: set job as POSSIBLEPRINTED for safety reasons 
					
					JobHandlerUtil.addJobHistoryMessage(job, "failed to requested eoms printer-process status (process is unknown) -> POSSIBLEPRINTED");
					// The process is unknown, so the job may or may not have been printed; neither
					// success nor failure is claimed.
					JobHandlerUtil.setJobState(job, SpoolJob.POSSIBLEPRINTED);
					
					// remove not existing process from EOMS process service
					eomsProcessService.remove(eomsProcess.getKey());
				}
			}
			else {
				
				// prepare eoms process
				Map processProperties = new HashMap();				
				// Job data translated by EOMSUtil.oms2eoms forms the base, and the entries put
				// afterwards overwrite any keys they share with it.
				processProperties.putAll(EOMSUtil.oms2eoms(job));
				
				// The callbacks read oms.spooler.job from the process properties to find this job
				// again.
				processProperties.put("oms.spooler", spooler.getLocalAddress().toString());
				processProperties.put("oms.spooler.job", job.getJobLocator().toString());
				processProperties.put("oms.spooler.process-type", "printer");
				
				// apply oms properties to eoms process properties
				EOMSUtil.setInputAndOutputProperties(processProperties, job, aProperties);

				// systemproperties for eoms
				processProperties.put("eoms.session", session.getSessionID());
				// Callback is on when the property is missing or equals true in any letter case;
				// any other value turns it off.
				if ("true".equalsIgnoreCase(aProperties.getProperty("eoms.invoker.callback", "true"))) {
					String terminateCallbackUrl = Spooler
			        	.getSpoolerInstance()
			        	.getHTTPService()
			        	.getProcessTerminateCallbackUrl(job.getJobLocator(), session.getSessionID())
			        	.toString();
					processProperties.put("eoms.process.terminate-callback", terminateCallbackUrl);
				}
				
				// copy all driver properties except "eoms.invoker.*" into eoms process properties
				Enumeration keys = aProperties.propertyNames();
				// Driver properties are copied last, so they overwrite same-named entries set
				// above. Keys are lowercased and trimmed before the prefix check, so
				// EOMS.Invoker.Host is excluded as well.
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString().toLowerCase().trim();
					if (key.startsWith("eoms.invoker") == false) {
						processProperties.put(key, aProperties.getProperty(key.toString()));
					}
				}
				
				// schedule eoms printer process (in session context)
				long pid = session.scheduleProcess(processProperties);
				
				// add process to eomsProcessService (for callback lookups)
				eomsProcess.setProcessID(pid);
				// Registered only after scheduling returns the ID, because the entry's key
				// contains it.
				eomsProcessService.add(eomsProcess);
	
				// store session and process informations in jobs variables for recovery in case of restarts
				Map vars = new HashMap();
				// These variables let a later print rejoin the process and let abort rebuild both
				// the key and the connection. PRINTER-PID holds the ID as a decimal string.
				vars.put("EOMS:PROTOCOL", session.getProtocol());
				vars.put("EOMS:HOST", session.getHost());
				vars.put("EOMS:PORT", session.getPort());
				vars.put("EOMS:SESSION", session.getSessionID());
				vars.put("EOMS:PRINTER-PID", String.valueOf(pid));
				JobHandlerUtil.setJobVariables(job, vars);
				
				// job is SCHEDULEDFORPRINTER
				JobHandlerUtil.addJobHistoryMessage(job, "eoms-printer process scheduled");
				JobHandlerUtil.setJobState(job, SpoolJob.SCHEDULEDFORPRINTER);
			}
		}
	}

	/**
	 * Discards any failure of the history write, so the error path in abort cannot raise a second
	 * exception.
	 */
	private void addJobHistorySilently(SpoolJob aJob, String aMessage) {
		try {
			JobHandlerUtil.addJobHistoryMessage(aJob, aMessage);
		}
		catch(Throwable aThrowable) {			
		}
	}
	
	/**
	 * Stops a job's EOMS printer process and, for jobs already handed to AKI, schedules an
	 * aki-cancel process. Every failure is logged and written to the job history instead of being
	 * thrown.
	 */
	public void abort(SpoolJob aJob) {
		
		try {
			String sessionID = aJob.getVar("EOMS:SESSION");
			String processID = aJob.getVar("EOMS:PRINTER-PID");
			
			// Jobs that print never scheduled lack these variables and are left alone.
			if ((sessionID == null) || (processID == null)) {
				log.warn("abort request for non-eoms.printer job will be ignored: " + aJob.getJobLocator());
				return;
			}

			// Rebuilds the same key EOMSProcess.getKey produced in print, from the variables print
			// stored. A non-numeric PID raises NumberFormatException, which ends in the outer
			// catch.
			String key = EOMSProcess.getKey(
					aJob.getVar("EOMS:PROTOCOL", "http"), 
					aJob.getVar("EOMS:HOST"), 
					aJob.getVar("EOMS:PORT"), 
					Long.parseLong(processID));
			
			// The entry is removed before termination, so the service stops tracking it even if
			// termination fails.
			EOMSProcess p = eomsProcessService.remove(key);
			try {
				if (p != null) {
					EOMSSession session = eomsProcessService.getSession(
							p.getProtocol(), 
							p.getHost(), 
							p.getPort(), 
							p.getUser(), 
							p.getPassword());
					
					session.terminateProcess(
							p.getProcessID(), 
							"eoms.printer process killed by oms.spooler");
					JobHandlerUtil.addJobHistoryMessage(aJob, "eoms.printer process killed by oms.spooler");					
				}
				else {
					JobHandlerUtil.addJobHistoryMessage(
							aJob,
							"can't kill eoms.program process [" + processID + "] -> it's unknown in spooler's eoms-process-service");
				}
			}
			catch (Throwable aThrowable) {
				// UnknownEOMSProcessException is swallowed so the AKI cancel below still runs. Any
				// other failure skips the cancel and ends in the outer catch.
				if (aThrowable instanceof UnknownEOMSProcessException) {
					// silently
				}
				else {
					throw aThrowable;
				}
				
			}
			
			// Special AKI-CANCEL handling
			String spoolID = aJob.getAKINTSpoolID();
			String locatorString = aJob.getVar("PRINTER_LOCATOR");
			// Only jobs with an AKI spool ID other than "-" and a stored printer locator get a
			// cancel process.
			if ((spoolID != null) && !spoolID.equalsIgnoreCase("-") && (locatorString != null)) {
				PrinterLocator locator = new PrinterLocator(new Long(locatorString));
	            AKIPrinterDriverDescriptor d = (AKIPrinterDriverDescriptor)Spooler
	                    .getSpoolerInstance()
	                    .getPrinterManager()
	                    .findByLocator(locator)
	                    .getDriverDescriptor();
	            // The cancel process connects with the invoker settings of the job's printer
	            // driver, not with the job variables.
	            Properties dp = AKIPrinterDriver.getProperties(d);
	            EOMSSession session = eomsProcessService.getSession(
	            		dp.getProperty("eoms.invoker.protocol", "http"), 
	    				dp.getProperty("eoms.invoker.host"), 
	    				dp.getProperty("eoms.invoker.port"), 
	    				dp.getProperty("eoms.invoker.user"), 
	    				dp.getProperty("eoms.invoker.password"));

	            SpoolerInt spooler = getSpooler();
	            Map properties = new HashMap();				
				properties.putAll(EOMSUtil.oms2eoms(aJob));
				// This name ends with cancel, so onTerminated returns for it before touching the
				// job state. No EOMSProcess entry is added for this process here.
				properties.put("eoms.process", "aki-cancel");
				properties.put("eoms.session", session.getSessionID());
				properties.put("oms.spooler", spooler.getLocalAddress().toString());
				properties.put("oms.spooler.job", aJob.getJobLocator().toString());
				properties.put("oms.spooler.process-type", "printer");
				properties.put("aki.cancel.nt-spool-id", spoolID);      
	            session.scheduleProcess(properties);
			}
			
			JobHandlerUtil.addJobHistoryMessage(aJob, "eoms-printer process killed by oms.spooler");
		}
		catch (Throwable aThrowable) {
			String msg = "can not abort eoms-printer process: " + 
				aThrowable.getMessage();
			log.warn(msg);
			addJobHistorySilently(aJob, msg);
		}
	}
	
	/**
	 * Used when the process reports a single message. The message reaches the history only when it
	 * differs from EOMS:MESSAGE, so repeated updates don't duplicate it; SAP_COMMENT mirrors it.
	 */
	private void traceProcessMessagesLegacy(SpoolJob aJob, Process aProcess) throws Exception {
		String newMessage = (String)aProcess.getProperties().get("eoms.process.message");
		if (newMessage != null) {
			String oldMessage = aJob.getVar("EOMS:MESSAGE");
			if (!newMessage.equals(oldMessage)) {
				Map vars = new HashMap();
				vars.put("EOMS:MESSAGE", newMessage);
				vars.put("SAP_COMMENT", newMessage);
				JobHandlerUtil.setJobVariables(aJob, vars);
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms-printer process: " + newMessage);
			}
		}
	}
	
	/**
	 * Pushes only the messages after the last occurrence of the stored one. E.g. stored B and list
	 * [A,B,C,D] give offset 2, so C and D go to the history. If the stored message is absent, the
	 * whole list is replayed; null entries are skipped.
	 */
	private void traceProcessMessagesList(SpoolJob aJob, List aMessages) throws Exception {
		String oldMessage = aJob.getVar("EOMS:MESSAGE");
		int n = aMessages.size();
		int offset = 0;
		
		// search old message position  
		for (int i=0; i < n; i++) {
			String msg = (String)aMessages.get(i);
			if ((msg != null) && msg.equals(oldMessage)) {
				// Overwritten on each match, so a message that appears several times resolves to
				// its last position.
				offset = i+1;
			}  
		}
		
		// push all following messages into job history
		String lastMessage = null;
		for (int i=offset; i < n; i++) {
			String msg = (String)aMessages.get(i);
			if (msg != null) {
				lastMessage = msg;
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms message: " + msg);
			}
		}
		
		// Left unchanged when nothing new was pushed, so a later call with the same list adds
		// nothing.
		if (lastMessage != null) {
			Map vars = new HashMap();
			vars.put("EOMS:MESSAGE", lastMessage);
			vars.put("SAP_COMMENT", lastMessage);
			JobHandlerUtil.setJobVariables(aJob, vars);
		}
	}
	
	private void traceProcessMessages(SpoolJob aJob, Process aProcess) throws Exception {
		// A message list takes precedence; the single-message form is read only when the list is
		// absent.
		List messages = (List)aProcess.getProperties().get("eoms.process.messages");
		if (messages != null) {
			traceProcessMessagesList(aJob, messages);
		}
		else {
			traceProcessMessagesLegacy(aJob, aProcess);
		}
	}
	
	private boolean isAKIProcess(Process aProcess) {
		return "aki".equals(aProcess.getProperties().get("eoms.process"));
	}
	
	private boolean isAKICancelProcess(Process aProcess) {
		return "aki-cancel".equals(aProcess.getProperties().get("eoms.process"));
	}
	
	private boolean isAKIQueryProcess(Process aProcess) {
		return "aki-query".equals(aProcess.getProperties().get("eoms.process"));
	}
	
	/**
	 * Sets the final job state once a printer process ends. Messages and eoms2oms variables are
	 * applied first, then the state is chosen from the process's reported status.
	 */
	public void onTerminated(EOMSProcess aEntry, Process aProcess) {
		
		// Declared outside the try so the generic catch can still write to the job history once
		// the locator is known.
		JobLocator locator = null;
		
		try {
			if (EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken()) == false)
				return;
			
			// the following handling is for eoms.printer processes only
			
			Map properties = aProcess.getProperties();
			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {
				locator = JobLocator.valueOf(locatorString);
				
				SpoolJob job = JobHandlerUtil.getJob(locator);
				if (job != null) {
					
					traceProcessMessages(job, aProcess);
					
					JobHandlerUtil.setJobVariables(locator, EOMSUtil.eoms2oms(properties));
					
					// log the oms-spooler-job messages and status ...
					String message = (String)properties.get("oms.spooler.job.message");
					if ((message != null) && message.length() > 0) {
						JobHandlerUtil.addJobHistoryMessage(locator, message);
					}
					
					// ignore when terminated because of cancel
					String eomsProcessName = (String)properties.get("eoms.process");
					// Processes whose name ends in cancel, such as aki-cancel from abort, only
					// update messages and variables; the job state stays as it is.
					if ((eomsProcessName != null) && (eomsProcessName.endsWith("cancel"))) {
						return;
					}
					
					JobHandlerUtil.setJobVariable(locator, "EOMS:TERMINATED", Boolean.TRUE.toString());	
					JobHandlerUtil.addJobHistoryMessage(locator, "eoms-printer process terminated");
					
					Integer status = null;

					// if job is delivered to AKI, at least POSSIBLEPRINTED, otherwise FAILED
					boolean deliveredToAKI = job.isDeliveredToAKI();
					
					// a runtime-error reported by the eoms process decides the status
					Boolean runtimeError = Boolean.parseBoolean(
							String.valueOf(aProcess.getProperties().get("eoms.process.runtime-error")));
					// parseBoolean(String.valueOf(null)) is false, so a missing property leads to
					// the status branch. The value is autoboxed from a primitive and is never null
					// here.
					if ((runtimeError != null) && runtimeError) {
						status = (deliveredToAKI) ? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
						JobHandlerUtil.addJobHistoryMessage(locator, "eoms.process.runtime-error detected and NT-SPOOL-ID is " + job.getAKINTSpoolID() + " -> " + SpoolJob.getStateName(status));
					}
					else {
						try {
							// A value that is not an Integer throws ClassCastException, caught
							// below; status then stays null and the fallback applies.
							status = (Integer)properties.get("oms.spooler.job.status");
						}
						catch (Throwable aThrowable) {
							log.warn("can not read: oms.spooler.job.status property: " + aThrowable.getMessage());
						}
						
						String msg = "oms.spooler.job.status detected: " + ((status == null) ? "NULL" : status); 
						if (status == null) {
							// Same fallback as in onExpired and onCredentialsInvalidated:
							// POSSIBLEPRINTED once the job reached AKI, otherwise FAILED.
							status = (deliveredToAKI) ? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
						}
						msg += " and NT-SPOOL-ID " + job.getAKINTSpoolID() + " -> " + SpoolJob.getStateName(status);
						JobHandlerUtil.addJobHistoryMessage(locator, msg);
					}
					
					JobHandlerUtil.setJobState(locator, status);
				}
				else {
					log.warn("'process-terminated' event recieved, but oms.job is unknown: " + locator);
				}
			}
			else {
				log.warn("'oms.job' is not defined in eoms-printer process: " + aProcess.getID());
			}
		} 
		catch (UnknownJobException aUnknown) {
			// An unknown job or a missing file only logs a warning; other failures are also
			// written into the job history.
			log.warn("can not handle 'process-terminated' event: " + aUnknown.getMessage());
		}
		catch (FileNotFoundException aFileNotFound) {
			log.warn("can not handle 'process-terminated' event: " + aFileNotFound.getMessage());
		}
	    catch(Throwable aThrowable) {
	    	String message = "can not handle 'process-terminated' event";
	    	log.error(message, aThrowable);
	    	
	    	// log error message into job history
	    	if (locator != null) {
	    		try {
		    		JobHandlerUtil.addJobErrorMessage(locator, message + ": " + aThrowable.getMessage());
	    		}
	    		catch(Throwable aThrowable2) {
	    			log.warn("can not abort job: " + aThrowable2.getMessage());
	    		}
	    	}
	    }
	}

	/**
	 * No status is available for an expired process, so the job gets the AKI-based fallback state,
	 * with the reason recorded in the history first.
	 */
	public void onExpired(EOMSProcess aEntry, String aReason) {
		try {
			if (EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken()) == false)
				return;
			
			// the following handling is for eoms.printer processes only
			
			SpoolJob job = getSpooler().getJobHandler().getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);

				Integer status = (job.isDeliveredToAKI()) ? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
				String msg = "eoms printer-process expired and NT-SPOOL-ID " + job.getAKINTSpoolID() + " -> " + SpoolJob.getStateName(status);
				JobHandlerUtil.addJobHistoryMessage(job, msg);
				JobHandlerUtil.setJobState(job, status);
			}
		}
		catch(Throwable aThrowable) {
			log.error("can not handle 'process-expired' event", aThrowable);
		}
	}

	/**
	 * Handled like expiry: the reason is recorded in the history, then the AKI-based fallback
	 * state is set.
	 */
	public void onCredentialsInvalidated(EOMSProcess aEntry, String aReason) {
		try {
			if (EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken()) == false)
				return;
			
			// the following handling is for eoms.printer processes only
			
			SpoolJob job = getSpooler().getJobHandler().getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);

				Integer status = (job.isDeliveredToAKI()) ? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
				String msg = "eoms printer-process no longer accessible (credentials invalidated), NT-SPOOL-ID " + job.getAKINTSpoolID() + " -> " + SpoolJob.getStateName(status);
				JobHandlerUtil.addJobHistoryMessage(job, msg);
				JobHandlerUtil.setJobState(job, status);
			}
		}
		catch(Throwable aThrowable) {
			log.error("can not handle 'credentials-invalidated' event", aThrowable);
		}
	}

	/**
	 * Moves a job to PRINTING on an ACTIVE report, but only from SCHEDULEDFORPRINTER, so later
	 * ACTIVE updates leave the state alone. It then appends new messages and copies eoms2oms
	 * variables.
	 */
	public void onUpdated(EOMSProcess aEntry, Process aProcess) {
		try {
			if (EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken()) == false)
				return;
			
			// the following handling is for eoms-printer processes only 
			
			Map properties = aProcess.getProperties();
			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {
				JobLocator locator = JobLocator.valueOf(locatorString);
				SpoolJob job = JobHandlerUtil.getJob(locator);
				if (job != null) {
					
					if (aProcess.getStatus().equals(ProcessStatus.ACTIVE)
							&& job.getState().equals(SpoolJob.SCHEDULEDFORPRINTER)) {
						JobHandlerUtil.addJobHistoryMessage(job, "eoms-printer process started");
						JobHandlerUtil.setJobState(job, SpoolJob.PRINTING);						
					}
					
					traceProcessMessages(job, aProcess);
					
					JobHandlerUtil.setJobVariables(locator, EOMSUtil.eoms2oms(properties));
					
				}
				else {
					log.warn("'process-update' event recieved, but oms.job is unknown: " + locator);
				}
			}
			else {
				log.warn("'oms.job' is not defined in eoms-printer process: " + aProcess.getID());
			}
		}
		catch(UnknownJobException aUnknownJobException) {
			log.warn("can not handle 'process-updated' event: " + aUnknownJobException.getMessage());
		}
		catch(Throwable aThrowable) {
			log.error("can not handle 'process-updated' event", aThrowable);
		}
	}
}

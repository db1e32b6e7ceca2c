/*
 * Hands spool jobs to remote eoms-program processes and turns the process events back into job
 * state, variables and history. print either schedules a new process or rejoins one already
 * recorded in the job's EOMS:SESSION and EOMS:PRINTER-PID variables, and registers an EOMSProcess
 * entry with the process service. start must be called before events can arrive, because it
 * registers this object as the service's listener. Each of the four event callbacks first checks
 * the entry's token, so only entries created by print are handled. The EOMS:* variables written
 * when a process is scheduled are what abort later reads to rebuild the process key.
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
import com.welreren.oms.invoker.service.process.UnknownProcessException;

import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.aki.AKIPrinterDriverDescriptor;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implements eoms-printer services. Print jobs are handed over to eoms-program processes,
 * whose update, termination, expiration and credential events are tracked to keep the
 * job's state, variables and history up to date.
 */
public class EOMSPrinterServiceImpl implements EOMSPrinterService, EOMSProcessListener {

	/** service's log-category*/
	private static final Logger log = Logger.getLogger("spooler.eoms.printer-service");

	/** token that is used for identification of eoms.processes that are initiated by eoms.printer-service */
	public static String EOMS_PRINTER_PROCESS_TOKEN = "eoms.printer-process";

	/** eoms process-service for dispatching events*/
	private EOMSProcessService eomsProcessService;

	public EOMSPrinterServiceImpl() {
		super();
	}

	/**
	 * Must be called before start, print or abort, since all three dereference eomsProcessService.
	 */
	public void setEomsProcessService(EOMSProcessService aEomsProcessService) {
		eomsProcessService = aEomsProcessService;
	}

	/**
	 * Starts the service. Registers itself as listener at the eoms process-service
	 * @throws Exception
	 */
	public void start() throws Exception {
		// From here on, the service passes its process events to this object, including events for
		// entries added by other users of the service; the token checks in the callbacks filter
		// those out.
		eomsProcessService.addListener(this);
		log.info("started");
	}

	/**
	 * Stops the service. Unregisters itself from the eoms process-service
	 */
	public void stop() {
		eomsProcessService.removeListener(this);
		log.info("stopped");
	}

	/**
	 * Returns OMS.Spooler instance
	 */
	public SpoolerInt getSpooler() {
		// The singleton is looked up on each call rather than cached, so print and abort always
		// use the current spooler instance.
		return Spooler.getSpoolerInstance();
	}

	@Override
	public void print(PrintJobCommand aCommand, Properties aProperties) throws Exception {
		SpoolerInt spooler = getSpooler();
		// When the job handler returns null for the locator, print returns without scheduling
		// anything or touching any job state.
		SpoolJob job = spooler.getJobHandler().getJob(aCommand.getJobLocator());
		EOMSSession session = null;
		if (job != null) {
			// The protocol defaults to "http" here and in setProtocol below, matching the default
			// abort uses when it rebuilds the process key from the job variables.
			session = eomsProcessService.getSession
				(aProperties.getProperty("eoms.invoker.protocol","http"),
				 aProperties.getProperty("eoms.invoker.host"),
				 aProperties.getProperty("eoms.invoker.port"),
				 aProperties.getProperty("eoms.invoker.user"),
				 aProperties.getProperty("eoms.invoker.password"),
				 aProperties.getProperty("eoms.invoker.jms.host"),
				 aProperties.getProperty("eoms.invoker.jms.port"));
			// Both variables are written only after a successful schedule further down, so finding
			// both means an earlier call already handed this job over.
			String sessionID = job.getVar("EOMS:SESSION");
			String processID = job.getVar("EOMS:PRINTER-PID");
			EOMSProcess eomsProcess = new EOMSProcess();
			// The token is what makes the listener callbacks accept events for this entry.
			eomsProcess.setToken(EOMS_PRINTER_PROCESS_TOKEN);
			eomsProcess.setProtocol(aProperties.getProperty("eoms.invoker.protocol","http"));
			eomsProcess.setHost(aProperties.getProperty("eoms.invoker.host"));
			eomsProcess.setPort(aProperties.getProperty("eoms.invoker.port"));
			eomsProcess.setUser(aProperties.getProperty("eoms.invoker.user"));
			eomsProcess.setPassword(aProperties.getProperty("eoms.invoker.password"));
			eomsProcess.setJmsHost(aProperties.getProperty("eoms.invoker.jms.host"));
			eomsProcess.setJmsPort(aProperties.getProperty("eoms.invoker.jms.port"));
			// The entry carries the ID of the session just obtained, while the join below uses the
			// session ID stored on the job.
			eomsProcess.setSessionID(session.getSessionID());
			eomsProcess.setJobLocator(job.getJobLocator());
			if (sessionID != null && processID != null) {
				// printer-process was already scheduled -> join it in order to resume job monitoring
				JobHandlerUtil.addJobHistoryMessage(job, "eoms printer-process already scheduled -> requesting status");
				// The stored pid is parsed outside the try block, so a non-numeric value
				// propagates out of print instead of leading to POSSIBLEPRINTED.
				eomsProcess.setProcessID(Long.valueOf(processID));
				try {
					session.joinProcess(eomsProcess.getProcessID(), sessionID);
					// in case that eoms.process is unknown following code is not processed, exception is throwed earlier
					eomsProcessService.add(eomsProcess);
				} catch (Exception e) {
					// Any failure to join ends here: the earlier process may already have printed,
					// so the job becomes POSSIBLEPRINTED and no new process is scheduled.
					JobHandlerUtil.addJobHistoryMessage(job, "failed to requested eoms printer-process status (process is unknown) -> POSSIBLEPRINTED");
					JobHandlerUtil.setJobState(job, SpoolJob.POSSIBLEPRINTED);
					// Removes the entry by its key in case add ran before the failure.
					eomsProcessService.remove(eomsProcess.getKey());
				}
			} else {
				Map<String,String> processProperties = new HashMap<String,String>();
				// add eoms-printer data that will be available to eoms-program via properties
				processProperties.putAll(EOMSUtil.oms2eoms(job));
				// "oms.spooler.job" is the property that onUpdated and onTerminated parse with
				// JobLocator.valueOf to find the job again.
				processProperties.put("oms.spooler", spooler.getLocalAddress().toString());
				processProperties.put("oms.spooler.job", job.getJobLocator().toString());
				processProperties.put("oms.spooler.process-type", "printer");
				//pass job input and output properties to eoms-program
				EOMSUtil.setInputAndOutputProperties(processProperties, job, aProperties);
				// session and optional terminate callback url
				processProperties.put("eoms.session", session.getSessionID());
				// A missing property counts as "true". Any value other than a case-insensitive
				// "true" leaves out the terminate callback URL.
				if ("true".equalsIgnoreCase(aProperties.getProperty("eoms.invoker.callback", "true"))) {
					String terminateCallbackUrl = Spooler.getSpoolerInstance().getHTTPService().getProcessTerminateCallbackUrl(job.getJobLocator(), session.getSessionID()).toString();
					processProperties.put("eoms.process.terminate-callback", terminateCallbackUrl);
				}
				// store all other (non-invoker) configuration properties
				Enumeration keys = aProperties.propertyNames();
				// Configuration keys are lowercased and trimmed. Keys starting with
				// "eoms.invoker", such as "eoms.invoker.password", are not passed on, while a key
				// such as "printer.tray" is. Because these puts come last, a configured key like
				// "eoms.session" overwrites the value set above.
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString().toLowerCase().trim();
					if (!key.startsWith("eoms.invoker")) {
						processProperties.put(key, aProperties.getProperty(key.toString()));
					}
				}
				// If scheduling throws, no entry is added and no variables are written, so a later
				// print call schedules again instead of rejoining.
				long pid = session.scheduleProcess(processProperties);
				eomsProcess.setProcessID(pid);
				eomsProcessService.add(eomsProcess);

				// Protocol, host, ports, session and pid are stored so that abort can rebuild the
				// key and a later print can rejoin. User and password are not stored; abort takes
				// them from the tracked entry.
				Map<String,String> vars = new HashMap<String,String>();
				vars.put("EOMS:PROTOCOL", session.getProtocol());
				vars.put("EOMS:HOST", session.getHost());
				vars.put("EOMS:PORT", session.getPort());
				vars.put("EOMS:JMS-HOST", session.getJmsHost());
				vars.put("EOMS:JMS-PORT", session.getJmsPort());
				vars.put("EOMS:SESSION", session.getSessionID());
				vars.put("EOMS:PRINTER-PID", String.valueOf(pid));
				JobHandlerUtil.setJobVariables(job, vars);

				JobHandlerUtil.addJobHistoryMessage(job, "eoms-printer process scheduled");
				// onUpdated moves the job from this state to PRINTING once the process reports
				// ACTIVE.
				JobHandlerUtil.setJobState(job,SpoolJob.SCHEDULEDFORPRINTER);
			}
		}

	}

	/** addTheJobHistoryMessage. Ignoring failure */
	private void addJobHistorySilently(SpoolJob aJob, String aMessage) {
		// Catches Throwable so that abort's error handler cannot itself throw.
		try {JobHandlerUtil.addJobHistoryMessage(aJob, aMessage);} catch (Throwable e) {}
	}

	@Override
	public void abort(SpoolJob aJob) {
		try {
			String sessionID = aJob.getVar("EOMS:SESSION");
			String processID = aJob.getVar("EOMS:PRINTER-PID");
			// Jobs that were never scheduled by print lack these variables and are left untouched.
			if (sessionID == null || processID == null) {
				log.warn("abort request for non-eoms.printer job will be ignored: "+aJob.getJobLocator());
				return;
			}
			String key = EOMSProcess.getKey(
				aJob.getVar("EOMS:PROTOCOL","http"),
				aJob.getVar("EOMS:HOST"),
				aJob.getVar("EOMS:PORT"),
				aJob.getVar("EOMS:JMS-HOST"),
				aJob.getVar("EOMS:JMS-PORT"),
				Long.parseLong(processID)
			);

			// The removed entry supplies the user and password needed to open the session. When it
			// is null, only a history message is written.
			EOMSProcess p = eomsProcessService.remove(key);
			try {
				if (p != null) {
					EOMSSession session = eomsProcessService.getSession(p.getProtocol(), p.getHost(), p.getPort(), p.getUser(), p.getPassword(), p.getJmsHost(), p.getJmsPort());
					// An UnknownProcessException from terminating is swallowed, so the AKI cancel
					// step below still runs.
					session.terminateProcess(p.getProcessID(),"eoms.printer process killed by oms.spooler");
					JobHandlerUtil.addJobHistoryMessage(aJob, "eoms.printer process killed by oms.spooler");
				} else {
					JobHandlerUtil.addJobHistoryMessage(aJob, "can't kill eoms.program process ["+processID+"] -> it's unknown in spooler's eoms-process-service");
				}
			} catch (UnknownProcessException e) {
				//ignore
			}

			// Second step: when the job has an NT spool ID other than "-" and a PRINTER_LOCATOR
			// variable, an "aki-cancel" process is scheduled using the printer driver's invoker
			// properties. That process is not added to the process service here.
			String spoolID = aJob.getAKINTSpoolID();
			String locatorString = aJob.getVar("PRINTER_LOCATOR");
			if (spoolID != null && !spoolID.equalsIgnoreCase("-")) {
				if (locatorString != null) {
					// PRINTER_LOCATOR is parsed as a long. A bad number or a driver descriptor
					// that is not an AKIPrinterDriverDescriptor ends in the outer catch.
					PrinterLocator locator = new PrinterLocator(new Long(locatorString));
					AKIPrinterDriverDescriptor d = (AKIPrinterDriverDescriptor) Spooler.getSpoolerInstance().getPrinterManager().findByLocator(locator).getDriverDescriptor();
					Properties dp = AKIPrinterDriver.getProperties(d);
					// schedule aki-cancel eoms.process for the job's NT-SPOOL-ID
					EOMSSession session = eomsProcessService.getSession
					(dp.getProperty("eoms.invoker.protocol","http"),
					 dp.getProperty("eoms.invoker.host"),
					 dp.getProperty("eoms.invoker.port"),
					 dp.getProperty("eoms.invoker.user"),
					 dp.getProperty("eoms.invoker.password"),
					 dp.getProperty("eoms.invoker.jms.host"),
					 dp.getProperty("eoms.invoker.jms.port")
					);
					SpoolerInt spooler = getSpooler();
					Map<String,String> properties = new HashMap<String,String>();
					properties.putAll(EOMSUtil.oms2eoms(aJob));
					properties.put("eoms.process", "aki-cancel");
					properties.put("eoms.session", session.getSessionID());
					properties.put("oms.spooler", spooler.getLocalAddress().toString());
					properties.put("oms.spooler.job", aJob.getJobLocator().toString());
					properties.put("oms.spooler.process-type", "printer");
					properties.put("aki.cancel.nt-spool-id", spoolID);
					session.scheduleProcess(properties);
				}
			}


			JobHandlerUtil.addJobHistoryMessage(aJob, "eoms-printer process killed by oms.spooler");
		} catch (Throwable t) {
			// Every failure inside abort is only logged and written to the job history; abort
			// never throws.
			String msg = "can not abort eoms-printer process: "+t.getMessage();
			log.warn(msg);
			addJobHistorySilently(aJob, msg);
		}
	}

	/**
	 * Legacy implementation of traceProcessMessages (uses eoms.process.message property)
	 */
	private void traceProcessMessagesLegacy(SpoolJob aJob, Process aProcess) throws Exception {
		// Used only when the process has no "eoms.process.messages" list.
		String newMessage = (String)aProcess.getProperties().get("eoms.process.message");
		if (newMessage != null) {
			String oldMessage = aJob.getVar("EOMS:MESSAGE");
			// The history line and variables are written only when the message differs from
			// EOMS:MESSAGE, so repeated update events with the same message add nothing.
			if (!newMessage.equals(oldMessage)) {
				Map<String,String> vars = new HashMap<String,String>();
				vars.put("EOMS:MESSAGE", newMessage);
				vars.put("SAP_COMMENT", newMessage); //TODO: overwrite maybe? and always?
				JobHandlerUtil.setJobVariables(aJob, vars);
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms-printer process: "+newMessage);
			}
		}
	}

	/**
	 * Store all messages from the eoms-process
	 * @param aJob job that owns all possibly new messages
	 * @param aMessages List of all messages (also with previous messages runs! )
	 * @throws Exception
	 */
	private void traceProcessMessagesList(SpoolJob aJob, List aMessages) throws Exception {
		String oldMessage = aJob.getVar("EOMS:MESSAGE");
		//getting the first not-added message
		int n = aMessages.size();
		// offset becomes the position after the last element equal to the stored EOMS:MESSAGE. For
		// [a,b,c] with stored "b", offset is 2 and only c is added. With no match, offset stays 0
		// and every message is added. For [a,b,a] with stored "a", offset is 3 and nothing is
		// added.
		int offset = 0;
		for (int i=0;i<n;i++) {
			String msg = (String)aMessages.get(i);
			if (msg != null && msg.equals(oldMessage)) {
				offset = i+1;
			}
		}
		String lastMessage = null;
		for (int i=offset;i<n;i++) {
			String msg = (String)aMessages.get(i);
			if (msg != null) {
				lastMessage = msg;
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms message: "+ msg);
			}
		}
		// Variables change only if at least one non-null message was added.
		if (lastMessage != null) {
			Map<String,String> vars = new HashMap<String,String>();
			vars.put("EOMS:MESSAGE", lastMessage);
			vars.put("SAP_COMMENT", lastMessage); //TODO: overwrite maybe? and always?
			JobHandlerUtil.setJobVariables(aJob, vars);
		}
	}

	private void traceProcessMessages(SpoolJob aJob, Process aProcess) throws Exception {
		// The list form is preferred. The legacy single-message property is consulted only when no
		// list is present.
		List messages = (List)aProcess.getProperties().get("eoms.process.messages");
		if (messages != null) {
			traceProcessMessagesList(aJob, messages);
		} else {
			traceProcessMessagesLegacy(aJob, aProcess);
		}
	}

	/**
	 * Compares the "eoms.process" property exactly; a missing property yields false.
	 */
	private boolean isAKIProcess(Process aProcess) {
		return "aki".equals(aProcess.getProperties().get("eoms.process"));
	}

	private boolean isAKICancelProcess(Process aProcess) {
		return "aki-cancel".equals(aProcess.getProperties().get("eoms.process"));
	}

	private boolean isAKIQueryProcess(Process aProcess) {
		return "aki-query".equals(aProcess.getProperties().get("eoms.process"));
	}


	@Override
	public void onTerminated(EOMSProcess aEntry, Process aProcess) {
		JobLocator locator = null;
		try {
			if (!EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken())) return; // not my process
			Map properties = aProcess.getProperties();
			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {
				// The locator string is the one print put into the process properties.
				locator = JobLocator.valueOf(locatorString);
				SpoolJob job = JobHandlerUtil.getJob(locator);
				if (job != null) {
					traceProcessMessages(job, aProcess); //save messages FIRST!
					// Process properties are mapped back into job variables on termination, as
					// they are on each update.
					JobHandlerUtil.setJobVariables(locator, EOMSUtil.eoms2oms(properties));
					String message = (String)properties.get("oms.spooler.job.message");
					if (message != null && message.length() > 0) { // add user-defined message
						JobHandlerUtil.addJobHistoryMessage(locator, message);
					}
					String eomsProcessName = (String)properties.get("eoms.process");
					// Names ending in "cancel", such as the "aki-cancel" process scheduled by
					// abort, still get their messages and variables recorded but do not change the
					// job state.
					if (eomsProcessName != null && eomsProcessName.endsWith("cancel")) {
						// ignore termination event from aki.cancel eoms-process
						return;
					}
					JobHandlerUtil.setJobVariable(locator, "EOMS:TERMINATED", Boolean.TRUE.toString());
					JobHandlerUtil.addJobHistoryMessage(locator, "eoms-printer process terminated");
					Integer status = null;
					// Delivery to AKI decides the fallback state: POSSIBLEPRINTED if delivered,
					// FAILED if not.
					boolean deliveredToAKI = job.isDeliveredToAKI();
					//# checking for eoms.process-error (some runtime exception has occurred)
					Boolean runtimeError = Boolean.parseBoolean(String.valueOf(aProcess.getProperties().get("eoms.process.runtime-error")));
					if (runtimeError != null && runtimeError.booleanValue()) {
						status = deliveredToAKI? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
						JobHandlerUtil.addJobHistoryMessage(locator, "eoms.process.runtime-error detected and NT-SPOOL-ID is "+job.getAKINTSpoolID() + " -> "+SpoolJob.getStateName(status));
					} else {
						//# checking for oms.spooler.job.status variable
						try {
							// A value that is not an Integer throws ClassCastException, which is
							// logged; status then stays null and the fallback applies.
							status = (Integer)properties.get("oms.spooler.job.status");
						} catch (Throwable t) {
							log.warn("can not read: oms.spooler.job.status property: "+t.getMessage());
						}
						String msg = "oms.spooler.job.status detected: "+(status==null?"NULL":status);
						// For example, if status is null and the job was delivered to AKI, the job
						// becomes POSSIBLEPRINTED; an explicit status from the process always
						// wins.
						status = status == null ? (deliveredToAKI ? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED) : status;
						msg += " and NT-SPOOL-ID "+ job.getAKINTSpoolID() + " -> "+SpoolJob.getStateName(status);
						JobHandlerUtil.addJobHistoryMessage(locator, msg);
					}
					JobHandlerUtil.setJobState(locator,status);
				} else {
					log.warn("'process-terminated' event recieved, but oms.job is unknown: "+locator);
				}
			} else {
				log.warn("'oms.job' is not defined in eoms-printer process: "+aProcess.getID());
			}
		} catch (UnknownJobException e) {
			log.warn("can not handle 'process-terminated' event: "+e.getMessage());
		} catch (FileNotFoundException e) {
			// Both exception types are logged only. Other throwables also add an error message to
			// the job once the locator has been parsed.
			log.warn("can not handle 'process-terminated' event: "+e.getMessage());
		} catch (Throwable t) {
			String message = "can not handle 'process-terminated' event";
			log.error(message,t);
			if (locator != null) {
				try {
					JobHandlerUtil.addJobErrorMessage(locator,message+": "+t.getMessage());
				} catch (Throwable aThrowable) {
					log.warn("can not abort job: "+aThrowable.getMessage());
				}
			}
		}
	}

	@Override
	public void onExpired(EOMSProcess aEntry, String aReason) {
		try {
			if (!EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken())) return; // not my process
			// process is not running anymore -> try to recover job
			SpoolJob job = getSpooler().getJobHandler().getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);
				// Same fallback rule as a termination without a status.
				Integer status = job.isDeliveredToAKI()? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
				String msg = "eoms printer-process expired and NT-SPOOL-ID "+job.getAKINTSpoolID() + " -> "+SpoolJob.getStateName(status);
				JobHandlerUtil.addJobHistoryMessage(job, msg);
				JobHandlerUtil.setJobState(job,status);
			}
		} catch (Throwable t) {
			log.error("can not handle 'process-expired' event",t);
		}
	}

	@Override
	public void onCredentialsInvalidated(EOMSProcess aEntry, String aReason) {
		try {
			if (!EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken())) return; // not my process
			// process is not accessible anymore -> try to recover job
			SpoolJob job = getSpooler().getJobHandler().getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);
				Integer status = job.isDeliveredToAKI()? SpoolJob.POSSIBLEPRINTED : SpoolJob.FAILED;
				String msg = "eoms printer-process no longer accessible (credentials invalidated), NT-SPOOL-ID "+job.getAKINTSpoolID() + " -> "+SpoolJob.getStateName(status);
				JobHandlerUtil.addJobHistoryMessage(job, msg);
				JobHandlerUtil.setJobState(job,status);
			}
		} catch (Throwable t) {
			log.error("can not handle 'credentials-invalidated' event",t);
		}
	}

	@Override
	public void onUpdated(EOMSProcess aEntry, Process aProcess) {
		try {
			if (!EOMS_PRINTER_PROCESS_TOKEN.equals(aEntry.getToken())) return; // not my process
			Map properties = aProcess.getProperties();
			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {
				JobLocator locator = JobLocator.valueOf(locatorString);
				SpoolJob job = JobHandlerUtil.getJob(locator);
				if (job != null) {
					// Only the SCHEDULEDFORPRINTER to PRINTING transition is made, so later ACTIVE
					// updates do not repeat the history line or reset a state set elsewhere.
					if (aProcess.getStatus().equals(ProcessStatus.ACTIVE) &&
						job.getState().equals(SpoolJob.SCHEDULEDFORPRINTER))
					{
						JobHandlerUtil.addJobHistoryMessage(job, "eoms-printer process started");
						JobHandlerUtil.setJobState(job,SpoolJob.PRINTING);
					}
					// Messages are traced before the variables are copied, in the same order as in
					// onTerminated.
					traceProcessMessages(job, aProcess);
					JobHandlerUtil.setJobVariables(locator, EOMSUtil.eoms2oms(properties));
				} else {
					log.warn("'process-update' event recieved, but oms.job is unknown: "+locator);
				}
			} else {
				log.warn("'oms.job' is not defined in eoms-printer process: "+aProcess.getID());
			}
		} catch (UnknownJobException e) {
			// Unlike onTerminated, failures here are only logged and never added to the job.
			log.warn("can not handle 'process-updated' event: "+e.getMessage());
		} catch (Throwable t) {
			log.error("can not handle 'process-updated' event",t);
		}
	}

}

/*
 * Runs spooler program jobs as remote processes on an EOMS system and drives each job's state from
 * the process events that come back. execute resolves connection properties and opens a session.
 * It then either rejoins a process whose id is already stored in job variables or schedules a new
 * one, and registers an EOMSProcess whose data is a wrapper holding the program and command. The
 * process service later calls onUpdated, onTerminated, onExpired or onCredentialsInvalidated, and
 * only entries carrying EOMS_PROGRAM_PROCESS_TOKEN are acted on here. On termination, files from
 * the per-process directory are moved into the job home, return codes and response files are
 * checked, and the job ends PRINTED or FAILED, with sub-jobs scheduled from return files. The
 * process service must be set before start, which registers this object as a listener.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Program;
import com.lh.spooler.ProgramExecutionCommand;
import com.lh.spooler.ReportWriterResponseEntry;
import com.lh.spooler.ReportWriterResponseResult;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import de.welreren.util.ResponseFileUtil;
import de.welreren.util.VolFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EOMSProgramServiceImpl implements EOMSProgramService, EOMSProcessListener {

	private static final Logger log = Logger.getLogger("spooler.eoms.program-service");

	/**
	 * Stamped on every EOMSProcess this class registers; each listener callback returns early for
	 * entries with any other token, so processes owned by other services sharing the process
	 * service are left alone.
	 */
	public static String EOMS_PROGRAM_PROCESS_TOKEN = "eoms.program-process";

	/**
	 * Injected through the setter; start, stop, execute and kill all dereference it, so it must be
	 * set first.
	 */
	private EOMSProcessService eomsProcessService;

	public void setEomsProcessService(EOMSProcessService aEomsProcessService) {
		this.eomsProcessService = aEomsProcessService;
	}

	public void start() throws Exception {
		eomsProcessService.addListener(this);
		log.info("started");
	}

	public void stop() {
		eomsProcessService.removeListener(this);
		log.info("stopped");
	}

	/**
	 * Two sources of connection data. If the job already has EOMS:PROGRAM-PID, it was scheduled
	 * before, so the location comes from job variables plus the program's credentials. Otherwise
	 * the program's EOMS properties are used, and when they name a system id, the properties of
	 * that online system from the registry are laid over them; putAll lets the registry values
	 * replace equal keys.
	 */
	private Properties getProperties(Program aProgram, ProgramExecutionCommand aCommand, SpoolJob aJob) throws Exception {
		Properties p;
		// --- custom, use job-vars
		if (aJob.getVar("EOMS:PROGRAM-PID") != null) {
			p = EOMSUtil.getEOMSInvokerLocation(aJob);
			p.putAll(aProgram.getEOMSCredentials(aJob));
		// --- default, use program-properties
		} else {
			p = aProgram.getEOMSProperties(aJob);
			String systemID = p.getProperty("eoms.invoker.system.id");
			if (systemID != null) {
				Properties loaded = getSpooler().getEOMSRegistry().selectOnlineEOMSSystem(systemID);
				p.putAll(loaded);
			}
		}
		return p;
	}


	@Override
	public void execute(Program aProgram, ProgramExecutionCommand aCommand, SpoolJob aJob) {
		ProgramWrapperEOMS wrapper = null;
		try {

			Properties p = getProperties(aProgram, aCommand, aJob);

			// Only the protocol has a default, "http"; host, port, user and password are passed to
			// getSession as found, possibly null.
			String eomsProtocol = p.getProperty("eoms.invoker.protocol", "http");
			String eomsHost     = p.getProperty("eoms.invoker.host");
			String eomsPort     = p.getProperty("eoms.invoker.port");
			String eomsUser     = p.getProperty("eoms.invoker.user");
			String eomsPassword = p.getProperty("eoms.invoker.password");

			EOMSSession session = eomsProcessService.getSession(eomsProtocol, eomsHost, eomsPort, eomsUser, eomsPassword);
			// Both variables are written only after a successful schedule further down, so finding
			// both means this job's process already exists and must be rejoined rather than
			// scheduled again.
			String sessionID = aJob.getVar("EOMS:SESSION");
			String processID = aJob.getVar("EOMS:PROGRAM-PID");

			EOMSProcess eomsProcess = new EOMSProcess();
			eomsProcess.setToken(EOMS_PROGRAM_PROCESS_TOKEN);
			eomsProcess.setProtocol(eomsProtocol);
			eomsProcess.setHost(eomsHost);
			eomsProcess.setPort(eomsPort);
			eomsProcess.setUser(eomsUser);
			eomsProcess.setPassword(eomsPassword);
			eomsProcess.setJmsHost(session.getJmsHost());
			eomsProcess.setJmsPort(session.getJmsPort());
			eomsProcess.setSessionID(session.getSessionID());
			eomsProcess.setJobLocator(aJob.getJobLocator());
			// The wrapper is assigned inline so that the catch blocks below can still run the
			// after-execute callback; if a step before this line fails, wrapper stays null and
			// post-processing does nothing.
			eomsProcess.setData(wrapper = new ProgramWrapperEOMS(aJob.getJobLocator(), aProgram, aCommand));
			

			// A non-numeric stored pid makes Long.parseLong throw outside the inner try, so that
			// case ends in the outer catch instead of marking the job FAILED.
			if (sessionID != null && processID != null) {
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms.program process already scheduled -> requesting status");
				eomsProcess.setProcessID(Long.parseLong(processID));
				try {
					session.joinProcess(eomsProcess.getProcessID(), sessionID);
					eomsProcessService.add(eomsProcess);
				} catch (Throwable t) {
					JobHandlerUtil.addJobHistoryMessage(aJob, "failed to requested eoms.program process status (process is unknown) -> FAILED");
					JobHandlerUtil.setJobState(aJob, SpoolJob.FAILED);
					eomsProcessService.remove(eomsProcess.getKey());
					doEOMSPostProcessing(wrapper);
				}
			} else {
				// Properties are filled in layers, and later puts replace earlier ones with the
				// same key: job properties, the spooler identity, input/output settings, the
				// session, the optional callback, and finally the program's own properties.
				Map processProperties = new HashMap();
				processProperties.putAll(EOMSUtil.oms2eoms(aJob));
				processProperties.put("oms.spooler", getSpooler().getLocalAddress().toString());
				processProperties.put("oms.spooler.job", aJob.getJobLocator().toString());
				processProperties.put("oms.spooler.process-type", "program");
				EOMSUtil.setInputAndOutputProperties(processProperties, aJob, p);
				processProperties.put("eoms.session", session.getSessionID());

				// The callback is on by default; any value other than "true", ignoring case, turns
				// it off and omits the terminate-callback URL.
				if ("true".equalsIgnoreCase(p.getProperty("eoms.invoker.callback", "true"))) {
					String terminateCallbackUrl = Spooler.getSpoolerInstance().getHTTPService().getProcessTerminateCallbackUrl(aJob.getJobLocator(), session.getSessionID()).toString();
					processProperties.put("eoms.process.terminate-callback", terminateCallbackUrl);
				}

				// Property names are lower-cased and trimmed for the process, while the value is
				// looked up under the original name. eoms.invoker keys carry the
				// connection and credentials and are never passed to the process.
				Enumeration keys = p.propertyNames();
				while (keys.hasMoreElements()) {
					String name = keys.nextElement().toString();
					String key = name.toLowerCase().trim();
					if (!key.startsWith("eoms.invoker")) {
						processProperties.put(key, p.getProperty(name));
					}
				}
				// The entry is added only after the pid is known, because the pid is part of the
				// key under which events and kill look it up.
				long pid = session.scheduleProcess(processProperties);
				eomsProcess.setProcessID(pid);
				eomsProcessService.add(eomsProcess);

				// These variables persist where the process lives, so a later execute can rejoin
				// it and kill can rebuild its key. For example, pid 42 is stored as the string
				// "42".
				Map vars = new HashMap();
				if (p.getProperty("eoms.invoker.system.id") != null) {
					vars.put("EOMS:SYSTEM-ID",        p.getProperty("eoms.invoker.system.id"));
				}
				vars.put("EOMS:PROTOCOL",         session.getProtocol());
				vars.put("EOMS:HOST",             session.getHost());
				vars.put("EOMS:PORT",             session.getPort());
				vars.put("EOMS:SESSION",          session.getSessionID());
				vars.put("EOMS:PROGRAM-PID",      String.valueOf(pid));

				JobHandlerUtil.setJobVariables(aJob, vars);
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms.program process scheduled: " + pid);
				// SCHEDULED is the state onUpdated waits for before switching the job to
				// PROCESSING; without this flag the job keeps its current state and name.
				if (aCommand.isUpdateJobInfo()) {
					JobHandlerUtil.setJobVariable(aJob, "SHOWNAME", aProgram.getProgramName());
					JobHandlerUtil.setJobState(aJob, SpoolJob.SCHEDULED);
				}
			}
				
		} catch (Throwable t) {
			log.error("can not execute eoms.program process: " + t.getMessage(), t);
			try {
				JobHandlerUtil.addJobErrorMessage(aJob, "can not execute eoms.program process: " + t.getMessage());
			} catch (Throwable tt) {
				log.error("can not add job-error-message", tt);
			}
			doEOMSPostProcessing(wrapper);
		}
	}

	/**
	 * Does nothing unless the job carries both the session and pid variables. The key is rebuilt
	 * from the stored protocol (defaulting to "http"), host, port and pid, matching the key under
	 * which execute registered the entry. Removing the entry first stops further events for it.
	 */
	@Override
	public void kill(SpoolJob aJob) {
		try {

			String sessionID = aJob.getVar("EOMS:SESSION");
			String processID = aJob.getVar("EOMS:PROGRAM-PID");
			if (sessionID == null || processID == null) {
				log.warn("kill request for non-eoms.program job will be ignored: " + aJob.getJobLocator());
				return;
			}

			String key = EOMSProcess.getKey(
					aJob.getVar("EOMS:PROTOCOL", "http"),
					aJob.getVar("EOMS:HOST"),
					aJob.getVar("EOMS:PORT"),
					Long.parseLong(processID));
			EOMSProcess p = eomsProcessService.remove(key);
			// A process the EOMS side no longer knows is treated as already gone and the exception
			// is swallowed; every other failure is rethrown to the outer catch, which logs it and
			// records a job error.
			try {
				if (p != null) {
					EOMSSession session = eomsProcessService.getSession(p.getProtocol(), p.getHost(), p.getPort(), p.getUser(), p.getPassword());
					String message = aJob.getVar("ABORT_JOB_MESSAGE");
					if (message != null) {
						session.terminateProcess(p.getProcessID(), message);
					} else {
						session.terminateProcess(p.getProcessID());
					}
					// After termination, the process is fetched once more so that its final
					// messages reach the job history.
					traceProcessMessages(aJob, session.getProcess(p.getProcessID()));
					JobHandlerUtil.addJobHistoryMessage(aJob, "eoms.program process killed by oms.spooler");
				} else {
					JobHandlerUtil.addJobHistoryMessage(aJob, "can't kill eoms.program process [" + processID +"] -> it's unknown in spooler's eoms-process-service");
				}
			} catch (Throwable t) {
				if (!(t instanceof UnknownEOMSProcessException)) {
					throw t;
				}
			}
		} catch (Throwable t) {
			String msg = "can not terminate eoms.program process: " + t.getMessage();
			log.warn(msg);
			addJobErrorMessageSilently(aJob, msg);
		}
	}

	/**
	 * Used when the process has no message list: records the single message only when it differs
	 * from the last one stored in EOMS:MESSAGE, so repeated updates do not repeat history entries.
	 */
	private void traceProcessMessagesLegacy(SpoolJob aJob, com.welreren.oms.invoker.service.process.Process aProcess) throws Exception {
		String newMessage = (String)aProcess.getProperties().get("eoms.process.message");
		if (newMessage != null) {
			String oldMessage = aJob.getVar("EOMS:MESSAGE");
			if (!newMessage.equals(oldMessage)) {
				JobHandlerUtil.setJobVariable(aJob, "EOMS:MESSAGE", newMessage);
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms message: " + newMessage);
			}
		}
	}

	/**
	 * EOMS:MESSAGE holds the last message already written to history. The last index where it
	 * occurs sets the start point, and only later non-null messages are added. Example: list
	 * [a,b,c] with stored b gives offset 2, so only c is added and stored. If the stored message
	 * is not found, offset stays 0 and all messages are added; with [a,b,a] and stored a, offset
	 * is 3 and nothing is added.
	 */
	private void traceProcessMessagesList(SpoolJob aJob, List aMessages) throws Exception {
		String oldMessage = aJob.getVar("EOMS:MESSAGE");
		int n = aMessages.size();
		int offset = 0;
		for (int i=0; i<n; i++) {
			String msg = (String)aMessages.get(i);
			if (msg != null && msg.equals(oldMessage)) {
				offset = i+1;
			}
		}
		String lastMessage = null;
		for (int i=offset; i<n; i++) {
			String msg = (String)aMessages.get(i);
			if (msg != null) {
				lastMessage = msg;
				JobHandlerUtil.addJobHistoryMessage(aJob, "eoms message: " + msg);
			}
		}
		if (lastMessage != null) {
			JobHandlerUtil.setJobVariable(aJob, "EOMS:MESSAGE", lastMessage);
		}
	}

	/**
	 * The "eoms.process.messages" list takes precedence; the single "eoms.process.message" value
	 * is only read when the list is absent.
	 */
	private void traceProcessMessages(SpoolJob aJob, com.welreren.oms.invoker.service.process.Process aProcess) throws Exception {

		List messages = (List)aProcess.getProperties().get("eoms.process.messages");
		if (messages != null) {
			traceProcessMessagesList(aJob, messages);
		} else {
			traceProcessMessagesLegacy(aJob, aProcess);
		}
		
	}

	/**
	 * Switches the job to PROCESSING only on the step from SCHEDULED while the process is ACTIVE,
	 * so later updates do not reset a job that has moved on. On every update it also appends new
	 * messages and copies the process properties into job variables.
	 */
	@Override
	public void onUpdated(EOMSProcess aEntry, com.welreren.oms.invoker.service.process.Process aProcess) {
		try {
			if (!EOMS_PROGRAM_PROCESS_TOKEN.equals(aEntry.getToken())) {
				return;
			}
			Map properties = aProcess.getProperties();

			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {

				JobLocator locator = JobLocator.valueOf(locatorString);
				SpoolJob job = JobHandlerUtil.getJob(locator);
				
				if (job != null) {
					if (aProcess.getStatus().equals(ProcessStatus.ACTIVE) && job.getState().equals(SpoolJob.SCHEDULED)) {
						JobHandlerUtil.addJobHistoryMessage(job, "eoms process started");
						JobHandlerUtil.setJobState(job, SpoolJob.PROCESSING);
					}

					traceProcessMessages(job, aProcess);
					JobHandlerUtil.setJobVariables(locator, EOMSUtil.eoms2oms(properties));
				} else {
					log.warn("'process-update' event recieved, but oms.job is unknown: " + locator);
				}

			} else {
				log.warn("'oms.job' is not defined in process: " + aProcess.getID());
			}

		} catch (Throwable t) {
			log.error("can not handle 'process-updated' event", t);
		}
	}

	/**
	 * The finally block also runs on the early return for a foreign token; wrapper is still null
	 * then, so post-processing is a no-op.
	 */
	@Override
	public void onExpired(EOMSProcess aEntry, String aReason) {
		ProgramWrapperEOMS wrapper = null;
		try {
			if (!EOMS_PROGRAM_PROCESS_TOKEN.equals(aEntry.getToken())) {
				return;
			}
			wrapper = (ProgramWrapperEOMS)aEntry.getData();
			SpoolJob job = JobHandlerUtil.getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);
				JobHandlerUtil.addJobHistoryMessage(job, "eoms program-process expired (can not restore connection with eoms-system) -> FAILED");
				JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
			}

		} catch (Throwable t) {
			log.error("can not handle 'process-expired' event", t);
		} finally {
			doEOMSPostProcessing(wrapper);
		}
	}

	/**
	 * Handled like expiry: the job is marked FAILED with the given reason, and the after-execute
	 * callback always runs from finally.
	 */
	@Override
	public void onCredentialsInvalidated(EOMSProcess aEntry, String aReason) {
		ProgramWrapperEOMS wrapper = null;
		try {
			if (!EOMS_PROGRAM_PROCESS_TOKEN.equals(aEntry.getToken())) {
				return;
			}
			wrapper = (ProgramWrapperEOMS)aEntry.getData();
			SpoolJob job = JobHandlerUtil.getJob(aEntry.getJobLocator());
			if (job != null) {
				JobHandlerUtil.addJobHistoryMessage(job, aReason);
				JobHandlerUtil.addJobHistoryMessage(job, "eoms program-process no longer accessible (credentials invalidated in eoms-system) -> FAILED");
				JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
			}

		} catch (Throwable t) {
			log.error("can not handle 'credentials-invalidated' event", t);
		} finally {
			doEOMSPostProcessing(wrapper);
		}
	}


	/**
	 * Nothing happens when there is no wrapper or the command has no after-execute callback. The
	 * command's process id is cast to Integer for the callback, and any failure is logged so that
	 * it never escapes into the event handlers that call this.
	 */
	private void doEOMSPostProcessing(ProgramWrapperEOMS aWrapper) {
		try {
			if (aWrapper != null && aWrapper.getCommand().getAfterExecuteCallBack() != null) {
				aWrapper.getCommand().getAfterExecuteCallBack().after_execute((Integer)aWrapper.getCommand().getProcessID());
			}
		} catch (Throwable t) {
			log.error("can not start eoms-post-processing", t);
		}
	}

	/**
	 * Marks the job EOMS:TERMINATED before the after-execute processing. The history line gets the
	 * origin in brackets when the process supplies one; for example, origin "user" yields "eoms
	 * process terminated[user]".
	 */
	@Override
	public void onTerminated(EOMSProcess aEntry, com.welreren.oms.invoker.service.process.Process aProcess) {
		ProgramWrapperEOMS wrapper = null;
		try {
			if (!EOMS_PROGRAM_PROCESS_TOKEN.equals(aEntry.getToken())) {
				return;
			}
			Map properties = aProcess.getProperties();
			String locatorString = (String)properties.get("oms.spooler.job");
			if (locatorString != null) {
				JobLocator locator = JobLocator.valueOf(locatorString);
				wrapper = (ProgramWrapperEOMS)aEntry.getData();
				JobHandlerUtil.setJobVariable(locator, "EOMS:TERMINATED", Boolean.TRUE.toString());
				onProcessTerminated(aProcess, wrapper.getProgram(), wrapper.getCommand(), locator);
				String msg = "eoms process terminated";
				Object origin = properties.get("EOMS:TERMINATED-ORIGIN");
				msg = origin == null ? msg : msg + "[" + origin.toString() + "]";
				JobHandlerUtil.addJobHistoryMessage(locator, msg);
			} else {
				log.warn("'oms.job' is not defined in process: " + aProcess.getID());
			}
		} catch (Throwable t) {
			log.error("can not handle 'process-terminated' event", t);
		} finally {
			doEOMSPostProcessing(wrapper);
		}
	}

	/**
	 * Lists plain file names, not paths, in the command's work directory. A missing or unreadable
	 * directory makes File.list return null, which becomes an empty array so callers can loop
	 * without a null check.
	 */
	private String[] getNewFiles(	Program aProgram, 
			ProgramExecutionCommand aCommand) throws Exception {
		File workDir = new File(aCommand.getWorkDir());
		String[] list = workDir.list();

		list = (list == null) ? new String[0] : list;

		return list;
	}

	/**
	 * The suffix match ignores case, so "X.RESPONSE" is fixed too; names are resolved against the
	 * given directory, which after the move is the job home.
	 */
	private void fixResponseFiles(String[] aFiles, String aWorkDir) throws Exception {
		if (aFiles != null) {
			for (String next : aFiles) {
				if (next.toLowerCase().endsWith(".response")) {
					ResponseFileUtil.fixFileLink(new File(aWorkDir, next));
				}
			}
		}
	}

	private void fixVolFiles(String[] aFiles, String aWorkDir) throws Exception {
		if (aFiles != null) {
			for (String next : aFiles) {
				if (next.toLowerCase().endsWith(".vol")) {
					VolFileUtil.fixFileLink(new File(aWorkDir, next));
				}
			}
		}
	}

	/**
	 * Moves every entry of the per-process directory into the job home, replacing any file with
	 * the same name after logging a warning. A missing directory returns without doing anything.
	 */
	private void moveEOMSFilesToJobHome(File aJobHome, File aEOMSHome) throws Exception {
		File[] files = aEOMSHome.listFiles();
		if (files == null) {
			return;
		}
		for (File next : files) {
			File target = new File(aJobHome, next.getName());
			if (target.exists()) {
				log.warn("file already exist in job-home dir - will be deleted: " + target.getAbsolutePath());
			}
			Files.move(next.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Returns true without looking at a return code when the command is a JetForm or ReportWriter
	 * response, since those are checked later from their own files, or when the program's
	 * error-out flag is not 1. Otherwise the "eoms.process.return-code" property must parse to 0.
	 * A missing, non-numeric or non-zero value marks the job FAILED and returns false.
	 */
	private boolean checkReturnCode(SpoolJob aJob, com.welreren.oms.invoker.service.process.Process aProcess,
			Program aProgram, ProgramExecutionCommand aCommand
			) throws Exception {
		boolean returnCodeOK = false;
		if (!aProgram.isJetFormRSReponse(aCommand) && !aProgram.isReportWriterResponse(aCommand)) {
			if ((byte)1 == aProgram.getErrorOut()) {
				Object value = aProcess.getProperties().get("eoms.process.return-code");
				if (value == null) {
					JobHandlerUtil.addJobHistoryMessage(aJob, "return-code UNKNOWN -> error");
					JobHandlerUtil.setJobState(aJob, SpoolJob.FAILED);
				} else {
					try {
						int returnCode = Integer.parseInt(value.toString());
						if (returnCode != 0) {
							JobHandlerUtil.addJobHistoryMessage(aJob, "return-code = " + returnCode + " -> return-code != 0 -> error");
							JobHandlerUtil.setJobState(aJob, SpoolJob.FAILED);
						} else {
							returnCodeOK = true;
						}
					} catch (Throwable t) {
						JobHandlerUtil.addJobHistoryMessage(aJob, "can not read return-code: " + t.getMessage());
						JobHandlerUtil.setJobState(aJob, SpoolJob.FAILED);
					}
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
		return returnCodeOK;
	}

	/**
	 * Only an explicit "false", trimmed and ignoring case, means no runtime error. A missing
	 * property or a failure while reading it counts as an error; for example " FALSE " passes and
	 * null fails.
	 */
	private boolean hasRCMLRuntimeError(SpoolJob aJob, com.welreren.oms.invoker.service.process.Process aProcess) throws Exception {
		boolean hasRuntimeError = false;
		Object errorProperty = null;
		try {
			errorProperty = aProcess.getProperties().get("eoms.process.runtime-error");
			hasRuntimeError = errorProperty == null ? true : !errorProperty.toString().trim().equalsIgnoreCase("false");
		} catch (Throwable t) {
			hasRuntimeError = true;
			log.error("can't obtain eoms.process.runtime-error", t);
		}
		if (hasRuntimeError) {
			log.warn("eoms.process.runtime-error value[" + (errorProperty == null ? "NULL" : errorProperty.toString()) + "]");
		}
		return hasRuntimeError;
	}

	/**
	 * The order of steps matters. File names are listed in the eoms.<process-id> directory before
	 * the move, because that directory is empty afterwards. The work directory is then reset to
	 * the job home so that response fixing, JetForm parsing and output validation all find the
	 * moved files.
	 */
	private void onProcessTerminated(com.welreren.oms.invoker.service.process.Process aProcess, Program aProgram, ProgramExecutionCommand aCommand, JobLocator aLocator) {

		try {
			SpoolJob job = getSpooler().getJobHandler().getJob(aCommand.getJobLocator());
			if (job != null) {

				traceProcessMessages(job, aProcess);
				JobHandlerUtil.setJobVariables(job.getJobLocator(),
						EOMSUtil.eoms2oms(aProcess.getProperties()));

				//------ Move all files in eoms-gen-dir to job-home
				File jobHomeDir = job.getJobHomeDir();
				File eomsWorkDir = new File(jobHomeDir, "eoms." + aProcess.getID());
				aCommand.setWorkDir(eomsWorkDir.getAbsolutePath());
				String[] allnewFiles = getNewFiles(aProgram, aCommand);
				moveEOMSFilesToJobHome(jobHomeDir, eomsWorkDir);

				aCommand.setWorkDir(jobHomeDir.getAbsolutePath());
				//------ Fix Response-Files
				fixResponseFiles(allnewFiles, aCommand.getWorkDir());
				//------ Fix Vol-Files
				fixVolFiles(allnewFiles, aCommand.getWorkDir());

				// Checked before the return code, so an RCML runtime error fails the job even when
				// the return code is 0.
				if (hasRCMLRuntimeError(job, aProcess)) {
					JobHandlerUtil.addJobHistoryMessage(job, "RCML runtime-error");
					JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
					return;
				}

				if (!checkReturnCode(job, aProcess, aProgram, aCommand)) {
					return;
				}

				//------ ReportWriter sonderbehandlung
				if (aProgram.isReportWriterResponse(aCommand)) {
					ReportWriterResponseEntry entry = aProgram.getReportWriterResponse(aCommand);
					Map<String,String> vars = entry.getVariables();
					if (vars.size() > 0) {
						JobHandlerUtil.setJobVariables(job, vars);
					}
					ReportWriterResponseResult result = entry.getResult();
					JobHandlerUtil.addJobHistoryMessage(job, result.getMessage());
					if (result.getReturnCode() != 0) {
						JobHandlerUtil.addJobHistoryMessage(job, "return-code = " + result.getReturnCode() + " -> return-code != 0 -> error");
						JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
						return;
					}
				}

				//------ JetForm RSP sonderbehandlung
				else if (aProgram.isJetFormRSReponse(aCommand)) {
					RSPFileParser parser = new RSPFileParser();
					String[] arr = parser.parse(new File(aCommand.getWorkDir(), "jetform.rsp"));
					if (arr == null || arr.length <= 0) {
						log.error("*** ERROR *** Programm.local_afterexecute unexpected error: ProgrammDaemon.getrsp returned NULL or empty record. job: " + aCommand.getJobLocator());
						JobHandlerUtil.addJobHistoryMessage(job, "*** ERROR *** Programm.local_afterexecute unexpected error: ProgrammDaemon.getrsp returned NULL or empty record");
						JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
						return;
					} else {
						Map varMap = new HashMap();
						// legacy modus
						if (arr.length == 2) {
							varMap.put("STATUS", arr[0]);
							varMap.put("MESSAGE", arr[1]);
						} else {
							for (int i=0; i<arr.length; i+=2) {
								varMap.put(arr[i].toUpperCase(), arr[i+1]);
							}
						}

						if (varMap.size() > 0) {
							JobHandlerUtil.setJobVariables(job, varMap);
						}

						// STATUS must be present and numeric. If it is missing or not a number,
						// the Integer constructor throws and control reaches the outer catch,
						// which reports a system error and aborts the job.
						Integer returnCode = new Integer((String)varMap.get("STATUS"));
						if (returnCode.intValue() != 0) {
							JobHandlerUtil.addJobHistoryMessage(job, "return-code = " + returnCode.intValue() + " -> return-code != 0 -> error");
							JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
							return;
						}
					}
				}

				// Stops if an earlier step has already put the job into a red state, so it is
				// never moved to PRINTED afterwards.
				if (SpoolJob.isRed(job.getState())) {
					return;
				}

				//------ Programm Return Files Behandlung
				Vector returnFiles = aProgram.getReturnFiles();

				// When the program declares return files, the job's output must pass validation
				// against the newly listed files. If it does, the job becomes PRINTED and each
				// sub-job locator created from those files is scheduled; otherwise the job FAILS.
				if (returnFiles != null && returnFiles.size() > 0) {
					if (!aProgram.isOutputValid(returnFiles, aCommand.getWorkDir(), allnewFiles, job.getJobLocator())	) {
						JobHandlerUtil.addJobHistoryMessage(job, "Program output not valid -> job FAILED");
						JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
					} else {
						Collection toExecute = aProgram.createSubJobs(aCommand, allnewFiles);
						JobHandlerUtil.addJobHistoryMessage(job, Config.res.getString("Program_program_end", new String[] {aProgram.getProgramName()}));
						JobHandlerUtil.setJobState(job, SpoolJob.PRINTED);
						Iterator it = toExecute.iterator();
						while(it.hasNext()) {
							JobLocator current = (JobLocator)it.next();
							getSpooler().getJobHandler().scheduleJobToProcess(current);
						}
					}
				} else {
					if (!SpoolJob.isRed(job.getState())) {
						JobHandlerUtil.addJobHistoryMessage(job, Config.res.getString("Program_program_end", new String[] {aProgram.getProgramName()}));
						JobHandlerUtil.setJobState(job, SpoolJob.PRINTED);
					}
				}


			} else {
				// The command's job cannot be loaded, so it is aborted instead of being left
				// waiting.
				log.error("can't load job: " + aCommand.getJobLocator() + " -> try to abort this job");
				getSpooler().getJobHandler().abortJob(aCommand.getJobLocator());
			}
		} catch (Throwable t) {
			// A failure at any step is reported as a system error against the locator from the
			// event, then the job is aborted with the failure message; a failing abort is only
			// logged.
			if (aCommand != null) {
				getSpooler().getJobHandler().reportSystemError(aLocator, "error during eoms-program-after-execute processing", t);
				try {
					getSpooler().getJobHandler().abortJob(aCommand.getJobLocator(), t.getMessage());
				} catch (Throwable e) {
					log.error("can't abort job", e);
				}
			} else {
				log.error("error during program-after-execute processing", t);
			}
		}
	}

	/**
	 * Swallows every failure so that the caller's error path, as in kill, can complete.
	 */
	private void addJobErrorMessageSilently(SpoolJob aJob, String aMessage) {
		try {
			JobHandlerUtil.addJobErrorMessage(aJob, aMessage);
		} catch (Throwable e) {
			// ignored
		}
	}

	private void addJobHistorySilently(SpoolJob aJob, String aMessage) {
		try {
			JobHandlerUtil.addJobHistoryMessage(aJob, aMessage);
		} catch (Throwable e) {
			// ignored
		}
	}


	/**
	 * Always goes through the Spooler singleton rather than a stored reference.
	 */
	public SpoolerInt getSpooler() {
		return Spooler.getSpoolerInstance();
	}

	/**
	 * Stored as the EOMSProcess data so that the terminate, expiry and credentials handlers can
	 * recover the program and command after the process finishes, including the after-execute
	 * callback.
	 */
	private static class ProgramWrapperEOMS {
		private JobLocator locator;
		private Program program;
		private ProgramExecutionCommand command;
		public ProgramWrapperEOMS(JobLocator aLocator,
				Program aProgram,
				ProgramExecutionCommand aCommand) {
			super();
			this.locator = aLocator;
			this.program = aProgram;
			this.command = aCommand;
		}
		public JobLocator getLocator() {
			return locator;
		}
		public Program getProgram() {
			return program;
		}
		public ProgramExecutionCommand getCommand() {
			return command;
		}
	}
}

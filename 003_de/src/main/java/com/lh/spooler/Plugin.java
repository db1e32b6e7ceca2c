/*
 * Runs plugin classes for spool jobs. Each command gets a process number, waits in a queue and is
 * started on its own PluginThread. That thread loads a class from the program file, calls its
 * pluginStart(Vector) method with the job's variables and writes the returned variables back into
 * the job. The scheduled and activated lists, guarded by the Plugin instance's monitor, form the
 * queue. In singular mode only one command is active at a time, and terminate frees the slot so
 * the next command starts. local_afterexecute turns the plugin's PLUGIN_RETURN_* variables into
 * the job state and may submit sub-jobs built from new work-directory files.
 */
package com.lh.spooler;

import com.lh.spooler.ProgramExecutionCommand.WorkDirFile;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.workflow.JobHandlerUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Plugin extends Program {

	private static final Logger log = Logger.getLogger("spooler.plugin");
	/**
	 * Set to TRUE in a command's properties whenever executeCommand finishes, including early
	 * returns and failures.
	 */
	public static String COMMAND_EXECUTED_KEY = "command-executed";
	/**
	 * Task name given to the program executor for forked terminate calls.
	 */
	public static String PROGRAM_DAEMON_CALL_STRING = "terminate-plugin-call";
	/**
	 * Every add, remove and copy synchronizes on this list itself; readers work on copies, so a
	 * thread can remove itself while another thread iterates.
	 */
	public static List PLUGIN_THREADS = new ArrayList(50); // protect to each
															// modification !!

	private static int COUNTER = 0;

	/**
	 * Next process number, cycling through 100000..199999.
	 */
	static int num = 100000;

	/**
	 * Name of the instance method invoked on a fresh plugin object; it must take exactly one
	 * Vector.
	 */
	String mainMethodeStr = "pluginStart";
	/**
	 * Loaded lazily by invokePlugin and then reused; while mainMethode is still null, the next
	 * invocation retries the load.
	 */
	Class mainClass;
	long lastModified;
	Method mainMethode;
	String baseName;

	/**
	 * Commands waiting to start, in arrival order; guarded by this instance.
	 */
	private List scheduled = new ArrayList();
	/**
	 * Commands started and not yet terminated; in singular mode onQueueChanged only adds when this
	 * list is empty, so it holds at most one.
	 */
	private List activated = new ArrayList();

	public Plugin() {
		super();
		this.ispulgin = true;
	}

	public List<ProgramExecutionCommand> getActivated() {
		synchronized (this) {
			// Returns a copy, so callers iterate without holding the lock.
			return new ArrayList(activated);
		}
	}

	/**
	 * Example: a call with num at 199999 returns 199999 and leaves 200000; the next call resets to
	 * 100000 and returns it.
	 */
	public static synchronized int getNewNumber() {
		if (num > 199999)
			num = 100000;
		return num++;
	}

	/**
	 * Scans a snapshot of the registry and handles only the first thread with this number; the
	 * thread is removed from the registry even if tearDown threw.
	 */
	public static void killPlugin(int aPID) {
		List clone;
		synchronized (PLUGIN_THREADS) {
			clone = new ArrayList(PLUGIN_THREADS);
		}
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			PluginThread pluginThread = (PluginThread) it.next();
			if (pluginThread.getProcessID() == aPID) {
				try {
					pluginThread.tearDown();
					log.info("pugin killed: " + aPID);
				} catch (Throwable t) {
					log.warn("can not kill plugin: " + aPID, t);
				}
				removePluginThread(pluginThread);
				break;
			}
		}
	}

	/**
	 * Derives the class name from the file name without its extension, e.g. "MyPlugin.jar" gives
	 * "MyPlugin", and loads that class from the file.
	 */
	public void setClassLoader(File f) {
		this.lastModified = f.lastModified();
		this.baseName = f.getName();
		int start = baseName.lastIndexOf(File.separator);
		if (start < 0)
			start = 0;
		int end = baseName.lastIndexOf(".");
		if (end < 0)
			end = baseName.length();
		baseName = baseName.substring(start, end);

		try {
			URL[] urls = new URL[] { f.toURL() };
			// The parent is this class's loader, so plugin code can resolve the spooler's own
			// classes.
			URLClassLoader a_url = new URLClassLoader(urls, this.getClass()
					.getClassLoader());
			this.mainClass = a_url.loadClass(baseName);
			Class[] paramClasses = new Class[] { Vector.class };
			// getDeclaredMethod matches only a method declared on the class itself with exactly
			// one Vector parameter.
			this.mainMethode = mainClass.getDeclaredMethod(mainMethodeStr,
					paramClasses);
		} catch (Exception ex) {
			// Errors are only logged; the fields stay null and invokePlugin reports which step
			// failed.
			this.log.error(ex);
		}
	}

	@Override
	protected void execute(ProgramExecutionCommand aCommand) throws Throwable {
		// Each execution gets a fresh number, used as the thread's process ID and in the SPOOLPID
		// variables.
		aCommand.setProcessID(getNewNumber());
		schedule(aCommand);
	}

	private void killCurrentThread() {
		Thread t = Thread.currentThread();
		log.info("dev: kill-current-thread");
		if (t.isAlive()) {
			try {
				t.interrupt();
			} catch (Throwable t1) {
			}
			try {
				t.stop();
			} catch (Throwable t2) {
			}
		}
	}

	/**
	 * Prepares the job variables, snapshots the work directory, registers the command and starts a
	 * PluginThread. Any failure releases the queue slot and records an error on the job.
	 */
	protected void executeCommand(ProgramExecutionCommand aCommand) {
		try {
			SpoolJob job = getSpooler().getJobHandler().getJob(
					aCommand.getJobLocator());
			if (job == null)
				throw new RuntimeException(
						"can't load job to be processed by Plugin["
								+ this.getProgramName() + "] "
								+ aCommand.getJobLocator());

			// A job that is already red or green is not run again; the command is released in a
			// forked thread so the queue moves on.
			if (aCommand.isUpdateJobInfo()
					&& (SpoolJob.isRed(job.getState()) || SpoolJob.isGreen(job
							.getState()))) {
				// Job ist abgebrochen oder in Zustand Okay
				// akt. kommando muss beendet werden
				terminateInForkedThread(aCommand);
				return;
			}

			Map varMap = new HashMap();
			varMap.put("PLUGINPARAMETER", job
					.getNoVariableString(getParameters()));
			varMap.put("SOURCEPATH", job.getJobHomeDir() + File.separator);

			varMap.put("SPOOLPID_LAST", String.valueOf(aCommand
					.getProcessID()));
			// Only commands that update job info set SPOOLPID and SHOWNAME and move the job to
			// PROCESSING.
			if (aCommand.isUpdateJobInfo()) {
				varMap.put("SPOOLPID", String.valueOf(aCommand
						.getProcessID()));
				varMap.put("SHOWNAME", this.getProgramName());
				
				JobHandlerUtil.setJobState(job, SpoolJob.PROCESSING);
			}
			
			
			
			JobHandlerUtil.setJobVariables(job, varMap);
			
			
			// The plugin receives a Vector of {name, value} pairs: the fixed variables first, then
			// every job variable. The capacity is sized for both and grows by 10.
			Vector vars = new Vector(SpoolJob.FixedVars.length + job.getVars().size()
					+ 1, 10);
			for (int i = 0; i < SpoolJob.FixedVars.length; i++) {
				Object[] arr = { SpoolJob.FixedVars[i],
						job.getVar(SpoolJob.FixedVars[i]) };
				vars.add(arr);
			}

			varMap = job.getVars();
			Iterator it = varMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Object[] pair = { entry.getKey(), entry.getValue() };
				vars.add(pair);
			}

			PluginThread thread = new PluginThread(aCommand, "Plugin"
					+ getProgramFile(), (Integer) aCommand.getProcessID(),
					vars, job, aCommand.getNextTasks(), aCommand
							.getAfterExecuteCallBack(), aCommand
							.isUpdateJobInfo());

			String workDir = job.getJobHome();
			// In singular mode a configured working path replaces the job's home directory.
			if (singular && workingPath != null && !workingPath.equals("")) {
				workDir = workingPath;
			}

			aCommand.setReturnFiles(this.returnFiles);
			aCommand.setWorkDir(workDir);

			// getNewFiles later compares the directory against this snapshot, so it must be taken
			// before the thread starts.
			aCommand
					.setBeforeProcessingWorkDirContent(ProgramExecutionCommand
							.describeWorkDir(new File(workDir)));

			// The command and thread are registered before start, so killPlugin can find the
			// thread as soon as it runs.
			pushToActiveJobs(aCommand);
			addPluginThread(thread);
			thread.start();
		} catch (Throwable t) {
			// try abort
			log.error("can not execute-command", t);
			// Releasing the command here lets the next queued command start even though this one
			// failed.
			terminate(aCommand);
			try {
				JobHandlerUtil.addJobErrorMessage(aCommand.getJobLocator(),
						"failed to execute plugin-command: " + t.getMessage());
			} catch (Throwable tx) {
				log.warn("can not abort job: " + tx.getMessage());
			}
		} finally {
			aCommand.getProperties().put(COMMAND_EXECUTED_KEY, Boolean.TRUE);
		}

	}

	/**
	 * Moves at most one command per call. Example in singular mode: with activated [A] and
	 * scheduled [B] nothing moves; after terminate(A) empties activated, B moves and starts.
	 * executeCommand runs outside the lock.
	 */
	private void onQueueChanged() {
		ProgramExecutionCommand cmd = null;
		synchronized (this) {
			if (isSingular()) {
				while ((activated.isEmpty()) && (!scheduled.isEmpty())
						&& (cmd == null)) {
					cmd = (ProgramExecutionCommand) scheduled.remove(0);
					activated.add(cmd);
				}
			} else {
				while ((!scheduled.isEmpty()) && (cmd == null)) {
					cmd = (ProgramExecutionCommand) scheduled.remove(0);
					activated.add(cmd);
				}
			}
		}
		if (cmd != null) {
			executeCommand(cmd);
		}
	}

	private void schedule(ProgramExecutionCommand aCommand) {
		synchronized (this) {
			this.scheduled.add(aCommand);
		}
		onQueueChanged();
	}

	/**
	 * Runs terminate on the program executor rather than on the calling thread; errors there are
	 * only logged.
	 */
	public void terminateInForkedThread(final ProgramExecutionCommand aCommand) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					terminate(aCommand);
				} catch (Throwable t) {
					log.error("terminate-plugin[forked] error", t);
				}
			}
		};
		this.getSpooler().getProgramExecutor().execute(r,
				PROGRAM_DAEMON_CALL_STRING);
	}

	/**
	 * Removing a command that is absent from a list changes nothing; the queue is then re-checked
	 * so a waiting command can start.
	 */
	private void terminate(ProgramExecutionCommand aCommand) {
		synchronized (this) {
			scheduled.remove(aCommand);
			activated.remove(aCommand);
		}
		onQueueChanged();
	}

	@Override
	public String[] getNewFiles(ProgramExecutionCommand aCommand) {
		List<String> list = new ArrayList<String>();
		Map<String, WorkDirFile> oldMap = aCommand
				.getBeforeProcessingWorkDirContent();
		Map<String, WorkDirFile> actualMap = ProgramExecutionCommand
				.describeWorkDir(new File(aCommand.getWorkDir()));
		Iterator<WorkDirFile> it = actualMap.values().iterator();
		while (it.hasNext()) {
			WorkDirFile next = it.next();
			WorkDirFile oldFile = oldMap.get(next.name);
			if (oldFile == null) {
				list.add(next.name);
				continue;
			}
			if (next.isContentModified(oldFile)) {
				list.add(next.name);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public void local_afterexecute(ProgramExecutionCommand aCommand)
			throws Throwable {

		// If the job is missing it is aborted. Otherwise the plugin's return state and message are
		// applied, and with configured return files the new output is validated before sub-jobs
		// are created and scheduled.
		SpoolJob job = getSpooler().getJobHandler().getJob(
				aCommand.getJobLocator());

		if (job != null) {
			/*
			 * Bei Rot nicht fort fahren. Job ist bei Abbruch durch
			 * JobHandler als Rot Markiert, aber im laufenden Job wird er in
			 * Gelb(wg.Plugin ReturnState) geändert.
			 */
			if (SpoolJob.isRed(job.getState())) {
				return;
			}

			/*
			 * Fehler abfangen, wenn keine Variable gefunden wird.
			 */
			Integer returnState = null;
			String returnMessage = null;
			try {
				// A missing or non-numeric variable makes this throw, which leaves returnState
				// null and leads to FAILED below.
				returnState = new Integer(job.getVar("PLUGIN_RETURN_STATE"));
			} catch (Exception ex) {
			}
			if (returnState == null) {
				returnState = SpoolJob.FAILED;
				returnMessage = "plugin: can't find return-state variable";
			}

			// Plugin_Return_Message
			if (returnMessage == null) {
				returnMessage = job.getVar("PLUGIN_RETURN_MESSAGE");
				// A null or empty message becomes "UNKNOWN".
				returnMessage = ((returnMessage != null) && (returnMessage
						.length() >= 1)) ? returnMessage : "UNKNOWN";
			}

			JobHandlerUtil.addJobHistoryMessage(job, returnMessage);

			// A red return state is applied directly, without checking output or creating
			// sub-jobs.
			if (SpoolJob.isRed(returnState)) {
				JobHandlerUtil.setJobState(job, returnState);
			} else if ((returnFiles != null) && (returnFiles.size() > 0)) {
				// Erzeugung von Folgejobs synchron, um
				// Fehlermeldungen direkt zu bekommen.
				String[] allnewFiles = getNewFiles(aCommand);
				// Invalid output fails the job whatever state the plugin returned.
				if (!isOutputValid(returnFiles, aCommand.getWorkDir(),
						allnewFiles, job.getJobLocator())) {
					JobHandlerUtil.addJobHistoryMessage(job,
							"plugin output not valid -> job FAILED");
					JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
				} else {
					Collection toExecute = createSubJobs(aCommand, allnewFiles);
					JobHandlerUtil.setJobState(job, returnState); // Damit nix
																	// erneut
																	// gestartet
																	// wird

					// neue jobs submitten
					Iterator it = toExecute.iterator();
					while (it.hasNext()) {
						getSpooler().getJobHandler().scheduleJobToProcess(
								(JobLocator) it.next());
					}
				}
			} else {
				JobHandlerUtil.setJobState(job, returnState);
			}
		} else {
			log.error("can't load job: " + aCommand.getJobLocator()
					+ " -> try to abort this job");
			getSpooler().getJobHandler().abortJob(aCommand.getJobLocator());
		}
	}

	/**
	 * Null is rejected; the list is locked only for the add.
	 */
	private static void addPluginThread(PluginThread aThread) {
		if (aThread == null)
			throw new IllegalArgumentException("plugin-thread can't be NULL");
		synchronized (PLUGIN_THREADS) {
			PLUGIN_THREADS.add(aThread);
		}
	}

	public static void removePluginThread(PluginThread aThread) {
		if (aThread == null)
			throw new IllegalArgumentException("plugin-thread can't be NULL");
		synchronized (PLUGIN_THREADS) {
			PLUGIN_THREADS.remove(aThread);
		}
	}

	public static List<PluginThread> getPluginThreads() {
		synchronized (PLUGIN_THREADS) {
			return new ArrayList(PLUGIN_THREADS);
		}
	}

	/**
	 * Copies the pairs returned by the plugin into the job and derives PLUGIN_RETURN_STATE and
	 * PLUGIN_RETURN_MESSAGE. Pairs with a null name are skipped, and null values become "".
	 */
	private void setVars(SpoolJob aJob, Vector aVars) throws Exception {
	  	String returnState = "-1";
	  	String msg = "UNKNOWN";
		Map varMap = new HashMap();
		
		for (int i = 0; i < aVars.size(); i++) {
			Object[] arr = (Object[]) aVars.get(i);

			if (arr[0] != null) {
				if (arr[1] == null) {
					arr[1] = "";
				}

				String varName = arr[0].toString();
				String varValue = arr[1].toString();
				
				if (varName.equalsIgnoreCase("ReturnState")) {
					try {
						// The state must be a valid index into STATES_NAMES: "-1", non-numeric
						// text and a value equal to STATES_NAMES.length all go to the catch.
						Integer state = new Integer(varValue);
						if ((state.intValue() <= -1)
								|| (state.intValue() >= SpoolerUtil.STATES_NAMES.length)
								) {
							throw new Exception("Invalid Plugin ReturnState");
						}
						returnState = varValue;
					} catch (Exception ex) {
						returnState = SpoolJob.FAILED.toString();
						msg = "Plugin ReturnState Error"+ex.getMessage();
						// After an invalid state, the remaining pairs and the invalid pair itself
						// are not written; only the FAILED state and the error message are stored.
						break;
					}
				}

				if (varName.equalsIgnoreCase("ReturnMessage")) {
					msg = varValue;
				}
					
				// Only variables that are new or have a changed value are written, under their
				// upper-case name.
				String value = aJob.getVar(varName);
				if ((value == null) || (!varValue.equals(value))) {
					varMap.put(varName.toUpperCase(), varValue);
				}
			}
		}

		// Without ReturnState or ReturnMessage pairs, the defaults "-1" and "UNKNOWN" are stored.
		varMap.put("PLUGIN_RETURN_STATE", returnState);
		varMap.put("PLUGIN_RETURN_MESSAGE", msg);
		
		JobHandlerUtil.setJobVariables(aJob, varMap);
	}

	private Vector invokePlugin(Vector aArgs, SpoolJob aJob,
			boolean aUpdateJobInfo) throws Exception {
		Vector res = null;
		// Variables in the program file path are resolved against the job before the file is
		// opened.
		String pluginFile = aJob.getNoVariableString(getProgramFile());
		
		if(aUpdateJobInfo){
			JobHandlerUtil.addJobHistoryMessage(aJob.getJobLocator(),"Plugin start: " + pluginFile);
		}
		
		File f = new File(pluginFile);
		try {
			Method methode;
			Class clazz;
			synchronized (this) {
				// Loading under the monitor means concurrent threads load the class once. The
				// copied locals let the slow invoke run without holding the lock.
				if (mainMethode == null)
					setClassLoader(f);
				methode = this.mainMethode;
				clazz = this.mainClass;
			}
			Object[] param = new Object[] { aArgs };
			// Each call uses a new instance created through the no-argument constructor; the
			// returned Vector replaces the thread's variables.
			res = (Vector) methode.invoke(clazz.newInstance(),
					param);
		} catch (Throwable t) { /* Ausführungsfehler oder Klasse nicht gefunden */
			log.error(t.getMessage(), t);
			// Falls Fehler oder keine Files vorhanden
			String msg = t.getMessage();
			
			// Chooses the message by checking in order whether the file exists, the class loaded
			// and the method was found.
			if (!f.exists())
				msg = "File not found :" + f.toString();
			else if (this.mainClass == null) {
				msg = "pluginStart-Class not found :" + f.toString();
			} else if (this.mainMethode == null) {
				msg = "pluginStart-Methode not found in Class:"
						+ this.mainClass.getName();
			} else
				msg = "error:" + t.getMessage();
			
			if(aUpdateJobInfo){
				JobHandlerUtil.addJobErrorMessage(aJob.getJobLocator(),msg);
			}
		}
		
		if(aUpdateJobInfo){
			JobHandlerUtil.addJobHistoryMessage(aJob,"Plugin end");
		}
		// Stays null after any failure, so run skips setVars.
		return res;
	}

	// ----------------------Hilfsklasse -------------------------------------
	class PluginThread extends Thread {
		private ProgramExecutionCommand command;
		private SpoolJob job;
		private Vector vars;
		private Vector nextTasks;
		private int processID;
		private ProgramExecutorCallback afterExecuteCallBack;
		private boolean updateJobInfo;
		/**
		 * True only while invokePlugin runs. Together with forceTearDown, guarded by the thread's
		 * own monitor, it decides whether tearDown interrupts the thread.
		 */
		boolean externalCodeRunning;
		boolean forceTearDown;

		public PluginThread(ProgramExecutionCommand aCommand, String aName,
				int aProcessID, Vector aVars, SpoolJob aJob, Vector aNextTasks,
				ProgramExecutorCallback aAfterExecuteCallBack,
				boolean aUpdateJobInfo) {
			// Example: name "Plugin" plus the program file, followed by a process number such as
			// 100000.
			setName(aName + aProcessID);
			this.job = aJob;
			this.vars = aVars;
			this.nextTasks = aNextTasks;
			this.processID = aProcessID;
			this.afterExecuteCallBack = aAfterExecuteCallBack;
			this.updateJobInfo = aUpdateJobInfo;
			this.command = aCommand;
			this.externalCodeRunning = false;
			this.forceTearDown = false;
		}

		public ProgramExecutionCommand getCommand() {
			return command;
		}

		public int getProcessID() {
			return processID;
		}

		/**
		 * Always releases the command. The thread is interrupted and stopped only while plugin
		 * code is running; once that code has returned, the kill is only logged.
		 */
		public void tearDown() {
			synchronized (this) {
				forceTearDown = true;
			}
			terminateInForkedThread(command);
			if (isAlive()) {
				synchronized (this) {
					if (externalCodeRunning) {
						try {
							interrupt();
						} catch (Throwable t1) {
						}
						try {
							stop();
						} catch (Throwable t2) {
						}
					} else
						log.info("ignore kill signal (external-code already executed): "
								+ command.getProcessID());
				}
			}
		}

		public void run() {
			try {
				incrementCounter();
				synchronized (this) {
					// If tearDown came first, the plugin code never runs; the Throwable handler
					// then records FAILED.
					if (forceTearDown)
						throw new RuntimeException("tear-down call forced");
					externalCodeRunning = true;
				}
				vars = invokePlugin(vars, job, updateJobInfo);
				synchronized (this) {
					externalCodeRunning = false;
				}
				if (vars != null && job != null && updateJobInfo)
					setVars(job, vars);
			} catch (InterruptedException e) {
				synchronized (this) {
					externalCodeRunning = false;
				}
				log.error(e.getMessage(), e);
			} catch (Throwable t) {
				synchronized (this) {
					externalCodeRunning = false;
				}
				log.error("plugin invocation error", t);
				try {
					if (updateJobInfo) {
						Map varMap = new HashMap();
						varMap.put(
								"PLUGIN_RETURN_MESSAGE",
								"plugin error: " + t.getClass() + ":"
										+ t.getMessage());
						varMap.put("PLUGIN_RETURN_STATE",
								SpoolJob.FAILED.toString());

						JobHandlerUtil.setJobVariables(job, varMap);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} finally {
				// Runs however run ends: the callback with the process number, then the counter,
				// the registry and the queue slot are released.
				try {
					if (afterExecuteCallBack != null)
						afterExecuteCallBack.after_execute(processID);
				} catch (Throwable t) {
					log.warn("can not finalize plugin", t);
				} finally {
					decrementCounter();
					removePluginThread(this);
					// Drops the job reference once the thread is done with it.
					job = null;
					terminateInForkedThread(command);
				}
			}
		}
	}

	/**
	 * Called at the start of run and paired with decrementCounter in its innermost finally.
	 */
	private static synchronized void incrementCounter() {
		COUNTER++;
	}

	private static synchronized void decrementCounter() {
		COUNTER--;
	}

	public static synchronized int getCounter() {
		return COUNTER;
	}
}

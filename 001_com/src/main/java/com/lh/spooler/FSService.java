/*
 * Deletes a job's data by running a configured program and blocking until that program reports
 * back. deleteJobData looks the program up by name and starts it with this object as the callback.
 * It then polls processTerminated every 100 ms. The program's after_execute leads to
 * onProcessTerminated, which decides success and always releases the wait. The fields program,
 * processTerminated and deletionComplete are shared per instance across those calls. A program
 * name of "none", in any case, turns deletion into a no-op.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

public class FSService implements ProgramExecutorCallback {
	private static final Logger log = Logger.getLogger("spooler.fs-service");

	private String programName;

	private Program program;

	/**
	 * Volatile because the waiting thread polls it while the callback thread sets it.
	 */
	private volatile boolean processTerminated;

	private boolean deletionComplete;

	public FSService(String aProgramName) {
		super();
		programName = aProgramName;
	}

	public void start() throws Exception {
	}

	/**
	 * Releasing the wait this way leaves deletionComplete false, so a pending deleteJobData throws
	 * FSServiceException.
	 */
	public void stop() {
		processTerminated = true;
	}

	private boolean isDeletionProgramDefinedAndActive() {
		return !"none".equalsIgnoreCase(programName);
	}

	public void deleteJobData(SpoolJob aJob) throws IOException, FSServiceException, InterruptedException {
		boolean active = isDeletionProgramDefinedAndActive();

		if (active) {
			program = Spooler.getSpoolerInstance().getTaskHandler().getProgram(programName);

			if (program == null) {
				throw new FSServiceException("unknown program: " + programName);
			} else {
				// Both flags are reset before the program starts, so a result from an earlier call
				// cannot end this wait.
				processTerminated = false;
				deletionComplete = false;
				program.process(new ProgramExecutionCommand(aJob.getJobLocator(), null, this, false));

				if (log.isDebugEnabled()) {
					log.debug("delete-job-data process started: " + program.getProgramName() + " -> " + aJob.getJobLocator());
				}

				// Blocks the caller until onProcessTerminated or stop sets the flag; there is no
				// timeout.
				while (!processTerminated) {
					Thread.currentThread().sleep(100l);
				}

				if (log.isDebugEnabled()) {
					log.debug("delete-job-data process terminated: " + program.getProgramName() + " -> " + aJob.getJobLocator());
				}

				if (!deletionComplete) {
					throw new FSServiceException("delete-job-data process finished with error");
				}
			}
		}
	}

	private void onProcessTerminated(ProgramExecutionCommand aCommand) {
		try {
			SpoolerInt spooler = Spooler.getSpoolerInstance();
			int pid = (Integer) aCommand.getProcessID();

			// A plugin program always counts as success. Otherwise success requires the executor's
			// task counter for this pid to be zero.
			boolean failed = !program.isPulgin() && spooler.getProgramExecutor().getTaskCounter((short) pid, true) != 0;

			if (!failed) {
				deletionComplete = true;

			} else {
				String errorMessage = "delete-job-data error: " + spooler.getProgramExecutor().getMessages((short) pid, false);
				JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), errorMessage);
				// Thrown only to reach the catch below, which logs it; the deleteJobData caller
				// sees the failure through deletionComplete staying false.
				throw new RuntimeException(errorMessage);
			}

		} catch (Throwable t) {
			log.error("error during delete-job-data call: onProcessTerminated", t);

		} finally {
			processTerminated = true;
		}
	}

	public void after_execute(int aPID) {
		ProgramExecutionCommand command = null;
		try {
			command = program.popFromActiveJobs(aPID);
		} catch (Exception e) {
			log.error("error during delete-job-data call: after_execute", e);
		} finally {
			// This runs in finally so the waiting thread is released even if popping the command
			// fails.
			onProcessTerminated(command);
			program.executeNext();
			// Try to execute the next fsServise command after the current one is ended
		}

	}

}

/*
 * Prepares an export working directory under a spool job's home, optionally writes the job as XML
 * in short or full form, and optionally runs a named export program, blocking until that program
 * reports it has ended. export() clears and recreates the directory, writes job.xml with the
 * serializer built in start(), then hands the program a ProgramExecutionCommand with this object
 * as callback and polls a volatile flag every 100 ms. after_execute removes the finished command,
 * checks the program's errors and output, moves new files into the export directory, and then
 * releases the waiting export call. start() must run before an XML export, since it creates the
 * serializer.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.spooler.xstream.XStreamFactory;
import com.lh.util.Files;
import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.job.export.ExportJobEntry;
import de.welreren.spooler.job.export.ExportJobService;
import de.welreren.spooler.job.export.ExportJobServiceException;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * XStream implementation of the export-job-service spi. Writes the job data into the job's export directory and
 * optionally runs an export program on the job.
 */
public class XStreamExportJobService implements ExportJobService, ProgramExecutorCallback {

	private static final Logger log = Logger.getLogger("spooler.export-job-service");

	/**
	 * Name of the directory, where the export job data will reside.
	 */
	public static final String EXPORT_DIR_NAME = ".export";

	private String programName;
	private String exportMode;
	private XStream serializer;

	/**
	 * The program is shared between export and the callback. The flags are volatile so the polling
	 * loop in export sees writes made by after_execute or stop.
	 */
	private Program program;
	private volatile boolean processTerminated;
	private volatile boolean exportComplete;

	public XStreamExportJobService(final String aProgramName, final String aExportMode) {
		super();
		this.programName = aProgramName;
		this.exportMode = aExportMode;
	}

	public void start() throws Exception {
		this.serializer = XStreamFactory.createSerializer();
		// These aliases set the element names used in job.xml.
		this.serializer.alias("create-printer-command", CreatePrinter_CMD.class);
		this.serializer.alias("job", ExportJobEntry.class);
		this.serializer.alias("job-locator", JobLocator.class);
	}

	public void stop() {
		this.processTerminated = true;
	}

	/**
	 * The job argument is ignored; only exportMode decides, case-insensitively, so "MIN" also
	 * selects the short form.
	 */
	private boolean isShortModeExportActive(final SpoolJob aJob) {
		return "min".equalsIgnoreCase(this.exportMode);
	}

	private boolean isFullModeExportActive(final SpoolJob aJob) {
		return "max".equalsIgnoreCase(this.exportMode);
	}

	/**
	 * Any program name other than "none", in any case, starts the export program.
	 */
	private boolean isExportProgrammDefinedAndActive(final SpoolJob aJob) {
		return !"none".equalsIgnoreCase(this.programName);
	}

	@Override
	public void export(final SpoolJob aJob) throws IOException, ExportJobServiceException, InterruptedException {

        File workDir = new File(aJob.getJobHomeDir(), EXPORT_DIR_NAME);
        // An existing directory is deleted first so files from an earlier export do not remain; if
        // deletion fails the export aborts.
        if (workDir.exists()) {
            if (!Files.delete(workDir)) {
                throw new ExportJobServiceException("work-dir already exists and can not be deleted: "
                        + workDir.getAbsolutePath());
            }
        }
        if (!workDir.exists()) {
            if (!workDir.mkdirs()) {
                throw new ExportJobServiceException("work-dir does not exists and can not be created: "
                        + workDir.getAbsolutePath());
            }

        }

        // 1 - export job data if required
		ExportJobEntry exportEntry = null;
        if (isShortModeExportActive(aJob)) {
            exportEntry = ExportJobEntry.valueOfShort(aJob);
        }
        // The modes exclude each other; any exportMode other than "min" or "max" leaves
        // exportEntry null and writes no job.xml.
        if (isFullModeExportActive(aJob)) {
            exportEntry = ExportJobEntry.valueOfFull(aJob);
        }
		if (exportEntry != null) {
            File exportFile = new File(workDir, "job.xml");
            Writer writer = null;
            try {
                // False means job.xml is overwritten, and the finally block closes the writer even
                // if serialization throws.
                writer = new FileWriter(exportFile, false);
                this.serializer.toXML(exportEntry, writer);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

        }

        // 2 - call the export-program (if required)
		if (isExportProgrammDefinedAndActive(aJob)) {
			this.program = Spooler.getSpoolerInstance().getTaskHandler().getProgram(this.programName);
			if (this.program == null) {
				throw new ExportJobServiceException("unknown programm: " + this.programName);
            }
            // Both flags are reset before the program starts, so a value left from an earlier run
            // cannot end the wait early or mark this run complete.
            this.processTerminated = false;
            this.exportComplete = false;
            this.program.process(new ProgramExecutionCommand(aJob.getJobLocator(), null, this, false));
            if (log.isDebugEnabled()) {
                log.debug("export-job process started: " + this.program.getProgramName() + " -> " + aJob.getJobLocator());
            }
            // The loop ends once onProcessTerminated or stop sets the flag; an interrupt during
            // sleep propagates as InterruptedException.
            while (!this.processTerminated) {
                // waiting for finished process
                Thread.currentThread().sleep(100L);
            }
            if (log.isDebugEnabled()) {
                log.debug("export-job process terminated: " + this.program.getProgramName() + " -> " + aJob.getJobLocator());
            }

            // exportComplete stays false when the program reported errors, its output was invalid,
            // processing threw, or stop ended the wait.
            if (!this.exportComplete) {
                throw new ExportJobServiceException("export-job process finished with error");
            }
		}
	}

	@Override
	public void after_execute(int aPID) {
		ProgramExecutionCommand command = null;
		try {
			// The finally block still runs after the early return, so onProcessTerminated always
			// releases the waiting export call and the program moves to its next queued command.
			command = this.program.popFromActiveJobs(aPID);
		} catch (final Exception exa) {
			log.error("error during export-job call: after_execute", exa);
            return;
		} finally {
            onProcessTerminated(command);
			program.executeNext();
		}
	}

	private void onProcessTerminated(final ProgramExecutionCommand aCommand) {

		String[] list;
		try {
			final SpoolerInt spooler = Spooler.getSpoolerInstance();

            // The process id is stored as an Integer but the executor takes a short.
            final int pid = (Integer) aCommand.getProcessID();
            if (!program.isPulgin()) {
                // examin the output from stream-grabbers
                int cnt = spooler.getProgramExecutor().getTaskCounter((short)pid, true);
                // For a non-plugin program, a nonzero counter counts as failure; the message goes
                // into the job history and the exception is caught below, so exportComplete stays
                // false.
                if (cnt != 0) {
                    String es = spooler.getProgramExecutor().getMessages((short)pid, false);
                    String msg = "export-job error: " + es;
                    JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), msg);
                    throw new RuntimeException(msg);
                }
            }

            // detect all returnfiles
            list = program.getNewFiles(aCommand);

			// validate the program output
			if (program.isOutputValid(program.getReturnFiles(), aCommand.getWorkDir(), list, aCommand.getJobLocator())) {

                SpoolJob job = spooler.getJobHandler().getJob(aCommand.getJobLocator());
                File jobHome = job.getJobHomeDir();
                File exportHome = new File(jobHome, EXPORT_DIR_NAME);
                // The directory is created again if the program removed it.
                if (!exportHome.exists()) {
                    if (!exportHome.mkdirs()) {
                        throw new RuntimeException("export-job-dir does not exist and can not be created: "
                                + exportHome.getAbsolutePath());
                    }
                }

                if (list != null) {
                    // move the new files into the export dir
                    for (String name : list) {
                        // The export directory itself may show up among the new names and is
                        // skipped, because it cannot be moved into itself.
                        if (EXPORT_DIR_NAME.equals(name)) continue;
                        File fsrc = new File(jobHome, name);
                        File ftrg = new File(exportHome, name);
                        Files.move(fsrc, ftrg);
                    }
                }

                exportComplete = true;
			}

		} catch (final Throwable thex) {
			// Any failure is only logged here; the finally block still sets processTerminated so
			// export stops waiting.
			log.error("error during export-job call: onProcessTerminated", thex);
        } finally {
            this.processTerminated = true;
		}
	}
}

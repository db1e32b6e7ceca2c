/*
 * Writes a spool job's export data into a ".export" directory under the job home and, if
 * configured, runs a named program on the job, then waits for it to finish. The export mode picks
 * what goes into "job.xml": "min" writes a short entry and "max" a full one, serialised with
 * XStream. Any mode other than those two writes no XML. start() must run before export() because
 * it builds the serializer. export() resets two flags, starts the program with this object as
 * callback, and polls until after_execute (through onProcessTerminated) or stop() sets
 * processTerminated. It throws unless the callback also set exportComplete.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.Files;
import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.job.export.ExportJobEntry;
import de.welreren.spooler.job.export.ExportJobService;
import de.welreren.spooler.job.export.ExportJobServiceException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class XStreamExportJobService implements ExportJobService, ProgramExecutorCallback {
  private static final Logger log = Logger.getLogger("spooler.export-job-service");
    public static final String EXPORT_DIR_NAME = ".export";
    private String programName;
    private String exportMode;
    private XStream serializer;
    private Program program;
    /**
     * Volatile because export() only reads it in its polling loop, while after_execute or stop()
     * sets it; the loop can only end through a write from outside that loop.
     */
    private volatile boolean processTerminated;
    /**
     * Reset to false before each program run and set to true only in onProcessTerminated once the
     * program's output passed validation.
     */
    private boolean exportComplete;
    
    
    
    public XStreamExportJobService(String aProgramName, String aExportMode) {
        this.programName = aProgramName;
        this.exportMode = aExportMode;
    }
    
    public void start() throws Exception {
        serializer = new XStream();
        // These aliases make the XML elements read "job" and "job-locator" instead of fully
        // qualified class names.
        serializer.alias("job", ExportJobEntry.class);
        serializer.alias("job-locator", JobLocator.class);
    }
    
    public void stop() {
        // Ends export()'s wait loop; unless the callback already set exportComplete, export() then
        // throws the "finished with error" exception.
        processTerminated = true;
    }

    
    private boolean isShortModeExportActive(SpoolJob aJob) {
        return "min".equalsIgnoreCase(this.exportMode);
    }
    
    private boolean isFullModeExportActive(SpoolJob aJob) {
        return "max".equalsIgnoreCase(this.exportMode);
    }
    
    private boolean isExportProgrammDefinedAndActive(SpoolJob aJob) {
        // Any program name other than "none", compared without regard to case, makes export() run
        // that program.
        return !"none".equalsIgnoreCase(this.programName);
    }
    

    public void export(SpoolJob aJob) throws IOException, ExportJobServiceException, InterruptedException {
        
        File workDir = new File(aJob.getJobHomeDir(), EXPORT_DIR_NAME);
        // An existing export directory is removed first, so files from an earlier export never mix
        // with this one; failure to delete aborts the export.
        if(workDir.exists()) {
            boolean deleted = Files.delete(workDir);
            if(!deleted) {
                throw new ExportJobServiceException("work-dir already exists and can not be deleted: " + workDir.getAbsolutePath());
            }
        }

        if(!workDir.exists() && !workDir.mkdirs()) {
            throw new ExportJobServiceException("work-dir does not exists and can not be created: " + workDir.getAbsolutePath());
        }
        
        ExportJobEntry exportEntry = null;
        if (isShortModeExportActive(aJob)) {
            exportEntry = ExportJobEntry.valueOfShort(aJob);
        }
        // The two modes are exclusive strings, so at most one of these branches sets an entry.
        if (isFullModeExportActive(aJob)) {
            exportEntry = ExportJobEntry.valueOfFull(aJob);
        }

        if (exportEntry != null) {
            File exportFile = new File(workDir, "job.xml");
            Writer writer = null;
            try {
                // Passing false overwrites any job.xml; the finally block closes the writer even
                // when toXML throws.
                writer = new FileWriter(exportFile, false);
                
                serializer.toXML(exportEntry, writer);
            }
            finally {
                if(writer != null) writer.close();
            }
        }

        if (isExportProgrammDefinedAndActive(aJob)) {
            this.program = Spooler.getSpoolerInstance().getTaskHandler().getProgram(this.programName);
            if (this.program == null) {
                throw new ExportJobServiceException("unknown programm: " + this.programName);
            }
            
            // Both flags are cleared before starting, so values left by a previous run cannot end
            // the wait loop early or report success.
            this.processTerminated = false;
            this.exportComplete = false;

            // Passing this as the callback is what routes the program's completion back to
            // after_execute on this object.
            this.program.process(new ProgramExecutionCommand(aJob.getJobLocator(), null, this, false));
            
            if(log.isDebugEnabled()) log.debug("export-job process started: " + this.program.getProgramName() + " -> " + aJob.getJobLocator());
            
            // wait until the program callback or stop() signals termination
            while(!processTerminated) {
              // No timeout: only the callback or stop() can end this loop.
              Thread.currentThread().sleep(100);
            }

            if(log.isDebugEnabled()) log.debug("export-job process terminated: " + this.program.getProgramName() + " -> " + aJob.getJobLocator());

            if(!exportComplete) {
                throw new ExportJobServiceException("export-job process finished with error");
            }
            
        }
    }

    
    /**
     * For a non-plugin program, a nonzero task counter for the pid counts as failure: the messages
     * go to the job history and the thrown exception is logged below. Otherwise new files are
     * validated and moved. The finally block always sets processTerminated, so export() stops
     * waiting even on error. A null command (failed pop) raises an exception here, leaving
     * exportComplete false, so export() throws.
     */
    private void onProcessTerminated(ProgramExecutionCommand aCommand) {
        try {
            SpoolerInt spooler = Spooler.getSpoolerInstance();
            int pid = ((Integer)aCommand.getProcessID()).intValue();
            if((!program.isPulgin() && (spooler.getProgramExecutor().getTaskCounter((short)pid, true) != 0))) {
                String errorMessage = "export-job error: " + spooler.getProgramExecutor().getMessages((short)pid, false);
                JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), errorMessage);
                throw new RuntimeException(errorMessage);
            }
            else {
                String[] newFiles = program.getNewFiles(aCommand);
                if(this.program.isOutputValid(this.program.getReturnFiles(), aCommand.getWorkDir(), newFiles, aCommand.getJobLocator())) {
                    SpoolJob job = spooler.getJobHandler().getJob(aCommand.getJobLocator());
                    File jobHome = job.getJobHomeDir();
                    File exportHome = new File(jobHome, ".export");
                    if(!exportHome.exists() && !exportHome.mkdirs()) {
                        throw new RuntimeException("export-job-dir does not exist and can not be created: " + exportHome.getAbsolutePath());
                    }
                    if(newFiles != null) {
                        for(String s : newFiles) {
                            // Each new file keeps its relative name and moves from the job home
                            // into the export directory.
                            Files.move(new File(jobHome, s), new File(exportHome, s));
                        }
                    }
                    this.exportComplete = true;
                }
            }
        }
        catch(Throwable t) {
            log.error("error during export-job call: onProcessTerminated", t);
        }
        finally {
            this.processTerminated = true;
        }
    }

    /**
     * The finally block runs onProcessTerminated and executeNext even if popping the command
     * fails, so the waiting export() is always released.
     */
    public void after_execute(int aPID) {
        ProgramExecutionCommand command = null;
        try {
            command = this.program.popFromActiveJobs(aPID);
        }
        catch(Exception e) {
            log.error("error during export-job call: after_execute", e);        
        }
        finally {
            this.onProcessTerminated(command);
            this.program.executeNext();
        }
    }

}

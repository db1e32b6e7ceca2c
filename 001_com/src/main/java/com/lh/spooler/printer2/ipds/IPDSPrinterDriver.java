/*
 * Runs an external conversion or printing program on a job's data file and reports the result from
 * its exit code. The program is started in workDir with the data file's absolute path as its
 * argument. Three handler threads then drain stderr, drain stdout, and feed pause or resume
 * commands to stdin. print blocks until the program exits, with exit code 0 reported as printed
 * and anything else as failed. The finally block stops the handlers and destroys the process.
 * command and driverFeedback are stored in fields by each print call, because the stderr callback
 * uses them to report page counts.
 */
package com.lh.spooler.printer2.ipds;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * The PrinterDriver to process an IPDSDriver.<br/>
 * Converter or an Printing system.
 */
public class IPDSPrinterDriver extends AbstractPrinterDriver
{

    /** Logger reference */
    private static Logger log = Logger.getLogger("spooler.printer.driver.ipds");

    /**
     * Constant for ${PROGRAMNAME}
     */
    private static final String PROGRAMM_NAME = "PROGRAMNAME";

    /**
     * Constant for ${WORKDIR}
     */
    private static final String WORKDIR = "WORKDIR";

    /** reference to the printjob-command */
    private PrintJobCommand command;

    /** reference to the feedback-handler */
    private PrinterDriverFeedbackHandlerInt driverFeedback;

    /** name of the program */
    private String programName;

    /** directory of the program */
    private String workDir;

    /**
     * True only from a successful exec until the finally block. The handler interfaces read it
     * through isRunning.
     */
    private boolean running;


    /**
     * Both values are required, so workDir and programName are never null afterwards.
     */
    public IPDSPrinterDriver(String aWorkDir, String aProgramName)
    {
        if (aWorkDir == null)
            throw new IllegalArgumentException("workdir can't be NULL");
        workDir = aWorkDir;

        if (aProgramName == null)
            throw new IllegalArgumentException("program name can't be NULL");
        programName = aProgramName;

    }

    /** {@inheritDoc} */
    public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception
    {

        // Stored so that the anonymous stderr callback can report pages against this job. Each
        // print call overwrites them.
        this.command = aCommand;
        this.driverFeedback = aDriverFeedback;
        Process proc = null;
        IPDSOutStreamHandler ipdsOutStreamOut = null;
        IPDSErrStreamHandler ipdsOutStreamErr = null;
        IPDSInputStreamHandler ipdsinStream = null;
        running = false;

        try
        {
			// add the data file as parameter for the program.
            String commandLine = programName+" "+aCommand.getDataFile().getAbsolutePath();

            // Because && binds tighter than ||, this reads as: workDir null, or workDir empty with
            // commandLine null, or commandLine empty.
            if (workDir == null || workDir.length() == 0 
            	&& commandLine == null || commandLine.length() == 0)
            {
                onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "error during initialization ");
                return;
            }
            try
            {
                // exec with a single string splits the command line on whitespace, so a path
                // containing spaces becomes several arguments. The null environment makes the
                // child inherit this process's environment.
                proc = Runtime.getRuntime().exec(commandLine, null, new File(workDir));
                if (log.isEnabledFor(Priority.DEBUG))
                    log.debug("Running");
                running = true;
            }
            catch (Exception e)
            {
                onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "error during program start " + e);
                return;
            }
            // The handlers start before waitFor, so the program's output pipes keep being drained
            // while print waits.
            try
            {
				// start handler
                ipdsOutStreamErr = new IPDSErrStreamHandler(proc.getErrorStream(), getIpdsErrStreamInt());
                ipdsOutStreamErr.startThread();
                ipdsOutStreamOut = new IPDSOutStreamHandler(proc.getInputStream(), getIpdsOutStreamInt());
                ipdsOutStreamOut.start();
                ipdsinStream = new IPDSInputStreamHandler(proc.getOutputStream(), this.command);
                ipdsinStream.start();

            }
            catch (Exception e)
            {
                onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "error in STDERR or STDOUT comunication " + e);
                return;
            }
            try
            {
                // Blocks the calling thread until the program exits. An interrupt here lands in
                // the catch below as a failed job.
                int procEnd = proc.waitFor();
                if (log.isEnabledFor(Priority.DEBUG))
                    log.debug("Process ends with state " + procEnd);
                if (procEnd == 0)
                    onJobPrinted(aDriverFeedback, aCommand.getJobLocator(),
                            "job converted and printed");

                else
                    onJobFailed(aDriverFeedback,
                                aCommand.getJobLocator(),
                                "job converter failed - return-state: " + procEnd);
            }
            catch (Exception e)
            {
                onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "job converter failed - exception: "
                        + e.getMessage());
                return;
            }
        }
        finally
        {
        	// stopp the handlers
            if (ipdsOutStreamErr != null)
                ipdsOutStreamErr.stopThread();
            if (ipdsOutStreamOut != null)
                ipdsOutStreamOut.stopThread();
            if (ipdsinStream != null)
                ipdsinStream.stopThread();
            
            
            // Cleared before destroy, so the callbacks see the process as not running from this
            // point.
            running = false;
            if (proc != null)
            {
                // Ends a program that is still running after an early return, such as when
                // starting the handlers failed. After a normal exit it has no further effect on
                // the program.
                proc.destroy();
            }
        }
    }

    /**
     * This IPDSStreamInt is for IPDSOutStreamHandler
     * 
     * @return IPDSStreamInt
     */
    private IPDSStreamInt getIpdsOutStreamInt()
    {
        // Stdout callbacks only log each line. Page events from stdout are ignored.
        return new IPDSStreamInt()
        {
            public void addProgrammFeedback(String stdoutValue) throws Exception
            {
                checkStdOutMessage(stdoutValue);
            }

            public boolean isProcessRunning() throws Exception
            {
                return isRunning();
            }

            public void setPagePrinted(String pageCount) throws Exception
            {
            }
        };
    }

    /**
     * This method checks any stdout incomming values.
     * 
     * @param stdoutValue : incoming value.
     */
    private void checkStdOutMessage(String stdoutValue)
    {
        log.debug("<STDOUT> " + stdoutValue);
    }

    /**
     * This IPDSStreamInt is for IPDSErrStreamHandler
     * 
     * @return IPDSStreamInt
     */
    private IPDSStreamInt getIpdsErrStreamInt()
    {
        // Stderr callbacks log each line and turn page events into setPagePrinted calls on the
        // feedback handler.
        return new IPDSStreamInt()
        {

            public void addProgrammFeedback(String stdErrValue) throws Exception
            {
                checkStdErrMessage(stdErrValue);
            }

            public boolean isProcessRunning() throws Exception
            {

                return isRunning();
            }

            public void setPagePrinted(String pageCount) throws Exception
            {
                log.debug("set page printed to: " + pageCount);
                // The text after "PAGE: " must be a plain integer; other text is logged and
                // skipped so the stderr reader keeps running.
                int pages;
                try
                {
                    pages = Integer.parseInt(pageCount);
                }
                catch (NumberFormatException e)
                {
                    log.warn("invalid page count: " + pageCount);
                    return;
                }
                // Uses the job and handler stored by the most recent print call.
                driverFeedback.setPagePrinted(command.getJobLocator(), pages);
            }
        };
    }

    /**
     * This method checks any stderr incomming values.
     * 
     * @param stdoutValue : incoming value.
     */
    private void checkStdErrMessage(String stdoutValue)
    {
        log.debug("<STDERR> " + stdoutValue);
    }

    /**
     * Reads the flag that print sets and clears around the program's lifetime.
     */
    public boolean isRunning()
    {
        return running;
    }

}

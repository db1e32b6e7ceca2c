/*
 * Runs one print job through these stages in order: the workflow pre-processing program, the start
 * bookkeeping in the job variables and history, optional data conversion, and the driver's print
 * call. Status is reported to the feedback handler along the way. The current command is kept in a
 * volatile field so that abort, called from another thread, can set its stop flag. After
 * conversion that field points at the replacement command. Failures from any stage are caught
 * inside print: they are logged, the stop time is recorded, and the job is marked failed, rather
 * than being passed to the caller.
 */
package com.lh.spooler.printer2;

import com.lh.spooler.PrintDataConverter;
import com.lh.spooler.Program;
import com.lh.spooler.ProgramExecutionCommand;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.printer.PrintJobProcessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * this class is responsible for invocation of the send-job command of the printer-
 * driver.
 */
public class Printer {
    
    private final static Logger log = Logger.getLogger("spooler.printer");
    private final PrinterDriverInt driver;
    private final PrinterDriverFeedbackHandlerInt feedbackHandler;
    /**
     * Null until the first print call. It is not cleared when print returns.
     */
    private volatile PrintJobCommand command;
    private String printDataConvertor;
    
    public Printer(PrinterDriverInt aDriver,PrinterDriverFeedbackHandlerInt aHandler) {
        if (aDriver==null) throw new IllegalArgumentException("driver cant' be NULL");
        if (aHandler==null) throw new IllegalArgumentException("feedback-handler cant' be NULL");
        this.driver = aDriver;
        this.feedbackHandler = aHandler;
    }
    
    /**
     * Only sets the stop flag. It takes effect only if the driver polls isStopped, and it does
     * nothing before the first print call.
     */
    public void abort() {
        if (command!=null) command.setStopped(true);
    }
    
    /** invoke WorkflowPoint pre-processing program */
    private void schedulePreProcessing(PrintJobCommand aCommand) throws Exception {
        // This runs before any job variable or history entry is written. If it throws, print goes
        // straight to its failure path and no START entry is added.
        PrintJobProcessUtil.WorkflowPoint workflowPoint = PrintJobProcessUtil.getWorkflowPoint(getSpooler(),aCommand.getJobLocator());
        Program program = workflowPoint.taskItem.getPreProcessingProgram();
        if (program!=null) {
            program.process(new ProgramExecutionCommand(aCommand.getJobLocator(),workflowPoint.taskItem.getNextTasks(),program,false));
        }
    }

    public void print(PrintJobCommand aCommand) {
        if (aCommand==null) throw new IllegalArgumentException("print-job command can't be NULL");
        try {
            command = aCommand;
            schedulePreProcessing(aCommand);
            // OMS_START holds the epoch time in milliseconds. OMS_STOP is reset to an empty string
            // until the job ends.
            Map varMap = new HashMap();
            varMap.put("OMS_START",String.valueOf(System.currentTimeMillis()));
            varMap.put("OMS_STOP","");
            JobHandlerUtil.setJobVariables(aCommand.getJobLocator(), varMap);
            JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(),"START");
            // From here on, abort targets the converted command. A stop requested on the original
            // before this point is carried over by createPrintJobCommand and by the next line.
            command = convertData(aCommand);
            // This re-copies the stop flag to catch an abort that reached the original after
            // conversion copied the flag. The copy only goes one way: a stop is never cleared.
            if (aCommand.isStopped()) command.setStopped(true);
            feedbackHandler.setJobDataPrinting(command.getJobLocator());
            driver.print(command,feedbackHandler);
            // Its own try block means a failure to record the stop only logs a warning. The job
            // status is left as the driver set it.
            try {
                JobHandlerUtil.setJobVariable(aCommand.getJobLocator(),"OMS_STOP",String.valueOf(System.currentTimeMillis()));
                JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(),"STOP");
            }
            catch (Exception ex) {
                log.warn("can not update OMS_STOP variable -> reason: "+ex.getMessage());
            }
        }
        catch (Throwable e) {
            log.error("printer-driver error",e);
            try {
                JobHandlerUtil.setJobVariable(aCommand.getJobLocator(),"OMS_STOP",String.valueOf(System.currentTimeMillis()));
                JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(),"STOP");
            }
            catch (Exception ex) {
                log.warn("can not update OMS_STOP variable -> reason: "+ex.getMessage());
            }
            try {
                feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(),"printer-driver error: "+e.getMessage());
            }
            catch (Exception ex) {
                log.warn("can't set job's history -> reason: "+ex.getMessage());
            }
            try {
                feedbackHandler.setJobFailed(aCommand.getJobLocator());
            }
            catch (Exception ex) {
                log.warn("can't set job's status - FAILED -> reason: "+ex.getMessage());
            }
        }
    }
    
    /**
     * Conversion runs only when the converter name is non-null and not blank after trimming. For
     * example, "  " skips conversion and returns the original command unchanged. STARTPAGE and
     * ENDPAGE are read as the page range. A missing variable or a non-numeric value falls back to
     * -1. For example, STARTPAGE "3" with no ENDPAGE gives the range 3 to -1. The page range is
     * taken from these variables only when a conversion runs.
     */
    private PrintJobCommand convertData(PrintJobCommand aCommand) throws Exception {
        PrintJobCommand result = aCommand;
        String programName = getPrintDataConvertor();
        if (programName!=null && ((programName = programName.trim()).length()>0)) {
            feedbackHandler.setJobDataConverting(aCommand.getJobLocator());
            PrintDataConverter converter = new PrintDataConverter(programName);            
            feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(),"print-data converter started: "+programName);
            File resultFile = converter.convert(aCommand.getJobLocator());
            int startPage;
        	try {
        		startPage = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(),"STARTPAGE"));
        	}
        	catch (Exception e) {
        		startPage = PrintJobCommand.NO_FROM_PAGE;
        	}
        	int lastPage;
        	try {
        		lastPage = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(),"ENDPAGE"));
        	}
        	catch (Exception e) {
        		lastPage = PrintJobCommand.NO_TO_PAGE;
        	}            
            result = createPrintJobCommand(aCommand,resultFile,startPage,lastPage);
            feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(),"print-data converter finished: "+programName);
        }
        return result;
    }
    
    /**
     * The returned anonymous command serves the converted file. Each getDataStream call opens a
     * new FileInputStream, and the caller must close it. The locator, origin description and stop
     * flag are taken from the original command.
     */
    private PrintJobCommand createPrintJobCommand(PrintJobCommand aCommand,final File aConversionResult,int aPageFrom,int aPageTo) throws Exception {
        PrintJobCommand res = new PrintJobCommand(aCommand.getJobLocator()) {
            @Override
            public InputStream getDataStream() throws Exception {
                return new FileInputStream(aConversionResult);
            }
            @Override
            public File getDataFile() throws Exception {
                return aConversionResult;
            }
        };
        res.setOriginDescription(aCommand.getOriginDescription());
        res.setPageFrom(aPageFrom);
        res.setPageTo(aPageTo);
        res.setStopped(aCommand.isStopped());
        return res;
    }
    
    public void setPrintDataConvertor(String aPrintDataConvertor) {
        printDataConvertor = aPrintDataConvertor;
    }
    
    public String getPrintDataConvertor() {
        return printDataConvertor;
    }
    
    /**
     * Looks up the process-wide spooler instance on every call. No reference is cached.
     */
    public SpoolerInt getSpooler() {
        return Spooler.getSpoolerInstance();
    }
    
}

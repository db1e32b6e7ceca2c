/*
 * Runs one print job through its stages: the task item's preprocessing program, recording
 * OMS_START and a START history entry, optional conversion of the print data by a configured
 * converter program, and handing the resulting command to the driver along with the feedback
 * handler. The command in progress is kept in a volatile field so abort can flag it from another
 * thread. Any failure is logged and ends with OMS_STOP, a history message and a FAILED status,
 * each attempted independently.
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

public class Printer {

	private static final Logger log = Logger.getLogger("spooler.printer");

	//-- datamembers
	//----------------------------------------------------
	private final PrinterDriverInt driver;
	private final PrinterDriverFeedbackHandlerInt feedbackHandler;
	/**
	 * Points to the original command during preprocessing and to the converted command once
	 * conversion is done; abort reads it.
	 */
	private volatile PrintJobCommand command;

	/**
	 * Name of the converter program; null or blank disables conversion.
	 */
	private String printDataConvertor;

    //-- interface
	//-----------------------------------------
	public Printer(PrinterDriverInt aDriver, PrinterDriverFeedbackHandlerInt aHandler) {
		if (aDriver == null) {
			throw new IllegalArgumentException("driver cant' be NULL");
		}
		if (aHandler == null) {
			throw new IllegalArgumentException("feedback-handler cant' be NULL");
		}
		this.driver = aDriver;
		this.feedbackHandler = aHandler;
	}

	/**
	 * Flags the current job's command, which is set before preprocessing; a stop flagged before
	 * conversion is carried over to the converted command. It has no effect before the first print.
	 */
	public void abort() {
		if (command != null) {
			command.setStopped(true);
		}
	}

	private void schedulePreProcessing(PrintJobCommand aCommand) throws Exception {
		// The preprocessing program comes from the task item at the job's current workflow point;
		// if none is configured, the step is skipped.
		PrintJobProcessUtil.WorkflowPoint workflowPoint = PrintJobProcessUtil.getWorkflowPoint(getSpooler(), aCommand.getJobLocator());
		Program program = workflowPoint.taskItem.getPreProcessingProgram();
		if (program != null) {
			program.process(new ProgramExecutionCommand(aCommand.getJobLocator(), workflowPoint.taskItem.getNextTasks(), program, false));
		}
	}

	public void print(PrintJobCommand aCommand) {
		if (aCommand == null) {
			throw new IllegalArgumentException("print-job command can't be NULL");
		}

		try {

			//-- preprocessing
			//--------------
			command = aCommand;
			schedulePreProcessing(aCommand);

			//-- data convertor
			//-------------------
			Map varMap = new HashMap();
			// Start time in epoch milliseconds, with OMS_STOP cleared until the job ends.
			varMap.put("OMS_START", String.valueOf(System.currentTimeMillis()));
			varMap.put("OMS_STOP", "");
			JobHandlerUtil.setJobVariables(aCommand.getJobLocator(), varMap);
			JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), "START");

			command = convertData(aCommand);
			// A stop set on the original command while conversion ran is copied to the new
			// command, since abort only flagged the original.
			if (aCommand.isStopped()) {
				command.setStopped(true);
			}

			//-- start printing
			//-------------------
			feedbackHandler.setJobDataPrinting(command.getJobLocator());

			driver.print(command, feedbackHandler);
			// Failing to record the stop time only logs a warning and does not mark the printed
			// job as failed.
			try {
				JobHandlerUtil.setJobVariable(aCommand.getJobLocator(), "OMS_STOP", String.valueOf(System.currentTimeMillis()));
				JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), "STOP");
			} catch(Exception ex) {
				log.warn("can not update OMS_STOP variable -> reason: " + ex.getMessage());
			}
	    } catch(Throwable e)  {
			// Each follow-up step has its own try, so a failure in one still lets the later ones
			// run.
			log.error("printer-driver error", e);
			try {
				JobHandlerUtil.setJobVariable(aCommand.getJobLocator(), "OMS_STOP", String.valueOf(System.currentTimeMillis()));
				JobHandlerUtil.addJobHistoryMessage(aCommand.getJobLocator(), "STOP");
			} catch(Exception ex) {
				log.warn("can not update OMS_STOP variable -> reason: " + ex.getMessage());
			}
		    try {
		    	feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(), "printer-driver error: " + e.getMessage());
			} catch(Exception ex) {
				log.warn("can't set job's history -> reason: " + ex.getMessage());
			}
			try {
				feedbackHandler.setJobFailed(aCommand.getJobLocator());
			} catch(Exception ex) {
				log.warn("can't set job's status - FAILED -> reason: " + ex.getMessage());
			}
		}
	}

	private PrintJobCommand convertData(PrintJobCommand aCommand) throws Exception {
		//-- start converting
		//-------------------
		PrintJobCommand res = aCommand;

		// Example: a convertor name of "  conv  " is trimmed to "conv"; a null or whitespace-only
		// name returns the input command unchanged.
		String programName = getPrintDataConvertor();
		if (programName != null) {
			programName = programName.trim();
			if (programName.length() > 0) {

				feedbackHandler.setJobDataConverting(aCommand.getJobLocator());
				PrintDataConverter converter = new PrintDataConverter(programName);
				feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(), "print-data converter started: " + programName);
				File resultFile = converter.convert(aCommand.getJobLocator());
				int startPage;
				// STARTPAGE and ENDPAGE are parsed as integers; a null or non-numeric value, such
				// as "abc", becomes -1.
				try {
					startPage = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(), "STARTPAGE"));
				} catch(Exception e) {
					startPage = -1;
				}
				int lastPage;
				try {
					lastPage = Integer.parseInt(getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(), "ENDPAGE"));
				} catch(Exception e) {
					lastPage = -1;
				}
				res = createPrintJobCommand(aCommand, resultFile, startPage, lastPage);
				feedbackHandler.addJobHistoryMessage(aCommand.getJobLocator(), "print-data converter finished: " + programName);
			}
		}

		return res;
    }

    private PrintJobCommand createPrintJobCommand(PrintJobCommand aCommand, final File aConversionResult, int aPageFrom, int aPageTo) throws Exception {
		// Anonymous command serving the converted file; each getDataStream call opens a new stream
		// that the caller must close.
		PrintJobCommand res = new PrintJobCommand(aCommand.getJobLocator()) {
			public InputStream getDataStream() throws Exception {
				return new FileInputStream(aConversionResult);
			}
			public File getDataFile() throws Exception {
				return aConversionResult;
			}
		};
		res.setOriginDescription(aCommand.getOriginDescription());
		res.setPageFrom(aPageFrom);
		res.setPageTo(aPageTo);
		// Carries over a stop already flagged on the original command.
		res.setStopped(aCommand.isStopped());
		return res;
    }

    //-- setter / getter
	//-------------------------------------------------------

	public void setPrintDataConvertor(String aPrintDataConvertor) {
		printDataConvertor = aPrintDataConvertor;
	}
	public String getPrintDataConvertor() {
		return printDataConvertor;
	}

	public SpoolerInt getSpooler() {
		// Looks up the spooler singleton on every call instead of storing it.
		return Spooler.getSpoolerInstance();
	}
}

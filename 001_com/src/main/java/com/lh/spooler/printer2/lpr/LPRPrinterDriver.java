/*
 * Sends a spool job's data file to a printer queue over the LPR protocol and turns the numeric
 * outcome into driver feedback. print runs doPrint, which calls _doPrint to resolve the job, pick
 * user, queue and job names, optionally build PJL header and trailer strings, and hand everything
 * to a new LPR client. The client's return code is mapped by returnCode2DoPrintResult onto a
 * DoPrintResult, and onDoPrintResult forwards that result to the feedback handler. Host, port,
 * queue, PJL and port options live in fields that are set before print and copied to each new LPR
 * client.
 */
package com.lh.spooler.printer2.lpr;

import com.lh.spooler.JobLocator;
import com.lh.spooler.LPR;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.workflow.JobHandlerUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class LPRPrinterDriver extends AbstractPrinterDriver {
	private static final Logger log = Logger.getLogger("spooler.printer.driver.lpr");

	/**
	 * 515 is the standard LPR/LPD port; the two-argument constructor uses it.
	 */
	public final static int DEFAULT_LPR_PORT = 515;
	/**
	 * Used by _doPrint whenever queueName is null or empty, which includes the empty string the
	 * constructor sets.
	 */
	public final static String DEFAULT_QUEUE_NAME = "LPT1";

	private String hostName;
	private int port;
	private String queueName;
	private boolean pjlCompatible;
	private boolean dataFileFirst;
	private boolean standardPortsOnly;
	/**
	 * Passed to the LPR client on every print and stored on the job as variable LPRJOBID; the
	 * constructor's message names 0 to 999 as its range.
	 */
	private int dataFileID;
	/**
	 * Passed unchanged to the LPR client as the last print argument; it starts at 0.
	 */
	private long dataFileOffset;


	public LPRPrinterDriver(String aHostName, int aDataFileID) {
		this(aHostName, DEFAULT_LPR_PORT, aDataFileID);
	}

	public LPRPrinterDriver(String aHostName, int aPort, int aDataFileID) {
		if (aHostName == null)
			throw new IllegalArgumentException("host-name can't be null");
		if (aPort < 0)
			throw new IllegalArgumentException(
					"port-number can't be smaller than 0");
		if (aDataFileID < 0 && dataFileID > 999)
			throw new IllegalArgumentException(
					"data file ID can't be smaller than 0 and greater than 999");
		// The host name is trimmed here, but setHostName stores its argument as given.
		hostName = aHostName.trim();
		port = aPort;
		dataFileID = aDataFileID;
		// An empty queue name makes _doPrint fall back to DEFAULT_QUEUE_NAME.
		queueName = "";
		pjlCompatible = false;
		dataFileFirst = false;
		standardPortsOnly = false;
		dataFileOffset = 0;
	}

	public boolean isStandardPortsOnly() {
		return standardPortsOnly;
	}

	public void setStandardPortsOnly(boolean standardPortsOnly) {
		this.standardPortsOnly = standardPortsOnly;
	}

	public boolean isDataFileFirst() {
		return dataFileFirst;
	}

	public void setDataFileFirst(boolean dataFileFirst) {
		this.dataFileFirst = dataFileFirst;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isPjlCompatible() {
		return pjlCompatible;
	}

	public void setPjlCompatible(boolean pjlCompatible) {
		this.pjlCompatible = pjlCompatible;
	}


	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		DoPrintResult res = doPrint(aCommand, aDriverFeedback);
		onDoPrintResult(res, aCommand.getJobLocator(), aDriverFeedback);
	}

	protected DoPrintResult doPrint(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
		return doPrint(aCommand, aDriverFeedback, new DoPrintResult());
	}

	/**
	 * Fills the caller's result object rather than creating one. It throws only for a null result,
	 * because any exception from _doPrint is logged and turned into return code -1.
	 */
	protected DoPrintResult doPrint(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback,
			DoPrintResult aResult) {
		if (aResult == null)
			throw new IllegalArgumentException("do-print command result can't be NULL");

		final int DEFAULT_VALUE = -1;
		int returnCode = DEFAULT_VALUE;
		try {
			returnCode = _doPrint(aCommand);
		} catch (Exception e) {
			log.error("Unexpected error while printing job " + aCommand.getJobLocator(), e);
			// Resetting to -1 makes a failure report as a delivery problem with the message
			// "Connection failed" through the mapping in the finally block.
			returnCode = DEFAULT_VALUE;
		} finally {
			// Runs in finally so that the result is filled on both success and failure before it
			// is returned.
			returnCode2DoPrintResult(returnCode, aResult);
		}
		return aResult;
	}

	/**
	 * Builds and runs one LPR transfer for the job named by the command and returns the LPR
	 * client's return code.
	 */
	private int _doPrint(PrintJobCommand aCommand) throws Exception {
		String startBlip = null;
		String endBlip = null;
		SpoolJob job = getJob(aCommand.getJobLocator());
		// Records the data file ID on the job before anything is sent.
		JobHandlerUtil.setJobVariable(job, "LPRJOBID", String.valueOf(getDataFileID()));
		String userName = job.getVar("USER");
		// A job without a USER variable is sent under the user name Spooler.
		userName = userName == null ? "Spooler" : userName;
		// Example: with queueName "" the job goes to LPT1; with "raw" it goes to raw.
		String queueName = (getQueueName() != null && getQueueName().length() != 0 ? getQueueName() : DEFAULT_QUEUE_NAME);
		if (log.isEnabledFor(Priority.DEBUG)) {
			log.debug("queueName" + queueName);
		}
		String jobName = job.getVar("PrintShow");
		// Without a PrintShow variable, the LPR job name is the job's string form, an underscore
		// and its BASENAME variable.
		if (jobName == null) {
			jobName = "" + job + "_" + job.getVar("BASENAME");
		}

		// The header and trailer stay null unless PJL compatibility is on; getPJLBilps also sets
		// STARTPAGE and ENDPAGE on the job.
		if (isPjlCompatible()) {
			String[] arr = getPJLBilps(job, aCommand.getPageFrom(), aCommand.getPageTo());
			startBlip = arr[0];
			endBlip = arr[1];
		}
		// A new LPR client is built for every print, so option changes made between prints take
		// effect on the next one.
		LPR lpr = new LPR(getHostName(), getPort(), userName);
		lpr.setSpoolJob(job);	
		
		lpr.setDataFileFirst(isDataFileFirst());
		lpr.setPjlCompatible(isPjlCompatible());
		lpr.setStandardPortsOnly(isStandardPortsOnly());
		// The literal 3 and the other arguments go straight to LPR.print; its int result is what
		// returnCode2DoPrintResult interprets.
		return lpr.print(queueName, aCommand.getDataFile(), jobName, 3,
				getDataFileID(), startBlip, endBlip, getDataFileOffset());
	}

	public long getDataFileOffset() {
		return dataFileOffset;
	}

	public void setDataFileOffset(long aDataFileOffset) {
		dataFileOffset = aDataFileOffset;
	}

	/**
	 * Maps LPR return codes as follows: 0 means delivered and printed, 1 means delivered with a
	 * handshake message, -3 means aborted, -1 and -2 mean a connection failure, and every other
	 * value means failed. Example: an exception in _doPrint yields -1, so the result gets
	 * deliveryProblem and "Connection failed".
	 */
	protected void returnCode2DoPrintResult(int aReturnCode, DoPrintResult aResult) {
		if (aReturnCode == 0) {
			aResult.setDelivered(true);
			aResult.setPrinted(true);
		} else if (aReturnCode == 1) {
			aResult.setDelivered(true);
			aResult.setMessage("Unable to complete handshake; file transfer has been successful");
		} else if (aReturnCode == -3) {
			aResult.setAborted(true);
		} else if ((aReturnCode == -1) || (aReturnCode == -2)) {
			aResult.setDeliveryProblem(true);
			aResult.setMessage("Connection failed");
		} else {
			aResult.setFailed(true);
		}
		return;
	}

	/**
	 * Checks the flags in a fixed order, so a result with several flags set is reported once, by
	 * the first match. For example, code 0 sets both delivered and printed, and printed wins. A
	 * result with no flag set throws a RuntimeException.
	 */
	protected void onDoPrintResult(DoPrintResult aResult, JobLocator aJobLocator,
			PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		if (aResult == null)
			throw new IllegalArgumentException("DoPrintResult object can't be NULL");
		if (aResult.isPrinted()) {
			onJobPrinted(aDriverFeedback, aJobLocator, "job printed");
		} else if (aResult.isAborted()) {
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted");
		} else if (aResult.isAbortedAtPrinter()) {
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted at the printer");
		} else if (aResult.isDeliveryProblem()) {
			onJobDeliveryProblem(aDriverFeedback, aJobLocator, aResult.getMessage());
		} else if (aResult.isDelivered()) {
			onJobDelivered(aDriverFeedback, aJobLocator, "job delivered");
		} else if (aResult.isFailed()) {
			onJobFailed(aDriverFeedback, aJobLocator, "job failed");
		} else {
			throw new RuntimeException("unknow do-print result: " + aResult);
		}
		return;
	}

	/**
	 * Marks the job delivered on the handler before adding the history message.
	 */
	protected void onJobDelivered(PrinterDriverFeedbackHandlerInt aDriverFeedback, 
			JobLocator aJobLocator, String aMessage) throws Exception {
		aDriverFeedback.setJobDelivered(aJobLocator);
		aDriverFeedback.addJobHistoryMessage(aJobLocator, aMessage);
		return;
	}

	// No spool job is resolved here; returns null.
	public SpoolJob getJob(JobLocator aJobLocator) {
		return null;
	}

	private int getDataFileID() {
		return dataFileID;
	}

	/**
	 * Returns two strings: index 0 is the PJL header and index 1 is the trailer, each framed by
	 * the same escape sequence with CRLF line ends. The stamp is the job's PrintShow or SHOWNAME
	 * plus its job ID in quotes; it is upper-cased in the JOB line but kept as is in the EOJ line.
	 * Example: title ab and ID 7 give JOB NAME = "AB(7)" and EOJ NAME = "ab(7)".
	 */
	protected String[] getPJLBilps(SpoolJob job, int aStartPage, int aEndPage) throws Exception {
		String[] arr = new String[2];
		// Host name and current time form the stamp only when job is null.
		String stamp = "\"" + getHostName() + " " + System.currentTimeMillis() + "\"";
		String jobTitle = null;
		if (job != null) {
			jobTitle = job.getVar("PrintShow");
			if (jobTitle == null) {
				jobTitle = job.getVar("SHOWNAME");
			}
			if (jobTitle == null) {
				jobTitle = "";
			}
			stamp = "\"" + jobTitle + "(" + job.getJobID() + ")\"";
		}

		String pjlJobStart = "@PJL JOB NAME = " + stamp.toUpperCase();

		// A page value of -1 or lower leaves START or END out; for example, pages 2 and -1 add
		// only START = 2.
		if (aStartPage > -1) {
			pjlJobStart += " START = " + aStartPage + " ";
		}
		if (aEndPage > -1) {
			pjlJobStart += " END = " + aEndPage + " ";
		}

		String pjlJobEnd = "@PJL EOJ NAME = " + stamp;

		String displayText = job.getVar("PrintShow");
		if (displayText == null || displayText.length() < 1) {
			// A missing or empty PrintShow is replaced by a text carrying the job ID for the
			// printer's ready display.
			displayText = "OMS-Spooler ID:" + job.getJobID();
		}
		String setDisplay = "@PJL RDYMSG DISPLAY = \"" + displayText + "\" ";
		// The trailer clears the ready message that the header set.
		String resetDisplay = "@PJL RDYMSG DISPLAY = \"\" ";

		arr[0] = "\033%-12345X@PJL \r\n";
		arr[0] += pjlJobStart + "\r\n";
		arr[0] += setDisplay + "\r\n\033%-12345X";

		arr[1] = "\033%-12345X@PJL \r\n";
		arr[1] += pjlJobEnd + "\r\n";
		arr[1] += resetDisplay + "\r\n\033%-12345X\r\n";

		// After the strings are built, the job's STARTPAGE and ENDPAGE variables are both set to
		// -1.
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put("STARTPAGE", "-1");
		varMap.put("ENDPAGE", "-1");
		JobHandlerUtil.setJobVariables(job, varMap);

		return arr;
	}

}

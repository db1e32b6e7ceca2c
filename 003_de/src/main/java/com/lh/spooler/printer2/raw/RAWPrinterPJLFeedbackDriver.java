/*
 * Extends the RAW driver so that a job is wrapped in PJL job start and end commands, and the
 * printer's status replies on the same socket decide the outcome. doPrint starts a PJLFeedback
 * reader, writes the header, data and trailer, then pings the printer until the reader stops or
 * the job is stopped. Handlers registered in createFeedback write into the shared DoPrintResult
 * and stop the reader: a job end marks it printed, a cancel marks it aborted at the printer, and a
 * failing page or device callback marks it failed. onDoPrintResult then rethrows a failure or
 * reports the result.
 */
package com.lh.spooler.printer2.raw;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.command.PJLCommandInt;
import com.lh.spooler.printer.command.PJLCommandProcessorInt;
import com.lh.spooler.printer.command.PJLErrorCommand;
import com.lh.spooler.printer.command.PJLIOErrorCommand;
import com.lh.spooler.printer.command.PJLUStatusDeviceCommand;
import com.lh.spooler.printer.command.PJLUStatusJobCommand;
import com.lh.spooler.printer.command.PJLUStatusPageCommand;
import com.lh.spooler.printer.command.PJLUtil;
import com.lh.spooler.printer.command.TimeoutCommand;
import com.lh.spooler.printer.command.UnknownPJLCommand;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.RuntimeControllerInt;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Priority;

/**
 * This driver is responsible for PJL specific communication with the printer.
 * The purpose of this driver is job delivery to the printer and job feedback receipt.
 */
public class RAWPrinterPJLFeedbackDriver extends RAWPrinterPJLDriver {
    //time to ping the printer in milliseconds
	private static final int MONITOR_CONNECTION_PING = 30 * 100;
    /**
     * Name embedded by PJLUtil.getPingCommand into the bytes joinFeedBack writes again and again.
     */
    private static final String PING_COMMAND = "OMS_SPOOLER_PING";

    private boolean isPrintedAfterTimeout;
	
	/** timeout in milliseconds */
	private long timeout;
	/**
	 * Copied into each PJLFeedback by createFeedback; when true, transferComplete there starts the
	 * reader's timeout timer.
	 */
	private boolean isTimeoutEnabled;
	/**
	 * Per-driver page count, reset at the start of each doPrint and raised by one for each page
	 * status.
	 */
	private int printedPages;

	/**
     * @param aHostName the IP or DNS name of the printer
     */
    public RAWPrinterPJLFeedbackDriver(String aHostName) {
        super(aHostName);
    }

    /**
     * @param aHostName the IP or DNS name of the printer
     */
    public RAWPrinterPJLFeedbackDriver(String aHostName, int aPortNumber) {
        super(aHostName, aPortNumber);
    }
    
    /**
     * Main job delivery method
     *
     * @param aSource the source stream to spool
     * @param aDestination the stream to the printer
     * @param aCommand the print job, also used to notify whether job execution is cancelled
     * @param aDriverFeedback related callback handler for this job
     */
    @Override
	protected DoPrintResult doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
    	final DoPrintResult res = new DoPrintResult();
        resetPrintedPagesCounter();
		PJLFeedback feedback = null;
		try {
			// The reader is built on the socket that print stored via setSocket, so print must
			// have connected before doPrint runs.
			feedback = createFeedback(aCommand, aCommand.getJobLocator(), aDriverFeedback, res);
			feedback.start();

			String commandString =
					PJLUtil.getJobStartCommand(
							PJLUtil.getJobName(aCommand.getJobLocator()),
							aCommand.getPageFrom(),
							aCommand.getPageTo())
					+ PJLUtil.getDisableAllStatusPJLCommand()
					+ PJLUtil.getEnableStatusPJLCommand();
			// The header names the job and its page range, then switches status reporting off and
			// back on with the command strings from PJLUtil.
			copy(commandString.getBytes(), aDestination, aCommand);
			copy(aSource, aDestination, aCommand);
			// Set once the source data is fully written; from here on exceptions are only logged
			// and no longer count as delivery problems.
			res.setDelivered(true);
			commandString = PJLUtil.getJobEndCommand(String.valueOf(aCommand.getJobLocator()));
			copy(commandString.getBytes(), aDestination, aCommand);
			// The reader's timeout starts only now, so a slow transfer cannot trigger it;
			// joinFeedBack then blocks until the reader or the job stops.
			feedback.transferComplete();
			joinFeedBack(feedback, aDestination, aCommand);
		} catch (Exception e) {
			if (res.isDelivered()) {
				if (log.isEnabledFor(Priority.WARN)) {
					log.warn("Error occured after job has been delivered", e);
				}
			} else if (!aCommand.isStopped()) {
				res.setDeliveryProblem(true);
				res.setMessage("unable to transfer data " + e.getMessage());
				if (log.isEnabledFor(Priority.WARN)) {
					log.warn("unable to transfer data", e);
				}
			}
		} finally {
			if (feedback != null) {
				feedback.stop();
			}
			// A stopped job without a delivery problem is marked aborted even if a job end already
			// marked it printed; the base onDoPrintResult checks printed first, so such a job
			// still reports as printed.
			if (!res.isDeliveryProblem() && aCommand.isStopped()) {
				res.setAborted(true);
			}
		}
		return res;
	}
	
	@Override
	protected void onDoPrintResult(DoPrintResult aResult, JobLocator aJobLocator, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		if (aResult == null) {
            throw new IllegalArgumentException("DoPrintResult object can't be NULL");
		}
		// A failure recorded by a page or device handler is rethrown to the caller of print rather
		// than reported through the feedback handler.
		if (aResult.isFailed()) {
			throw aResult.getException();
		}
		if (aResult.isAbortedAtPrinter()) {
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted at the printer");
		} else {
			super.onDoPrintResult(aResult, aJobLocator, aDriverFeedback);
		}
	}

    /**
     * Copy a given byte-array to an output-stream
     * @param aData the source to copy
     * @param aOutputStream the destination of data
     * @throws Exception
     */
    private void copy(byte[] aData, OutputStream aOutputStream) throws Exception{
        copy(aData, aOutputStream, new RuntimeControllerInt() {
			@Override
			public boolean isStopped() {
				return false;
			}
		});
    }

    /**
     * Registers one handler per command key. PJLFeedback looks handlers up by the command's
     * getCommand value, so the literal keys here must match what the error, unknown and timeout
     * commands return; a command with no match is only logged by its fallback. Timeout settings
     * are copied from this driver when the reader is created.
     */
    private PJLFeedback createFeedback(RuntimeControllerInt aController, final JobLocator aJobLocator, final PrinterDriverFeedbackHandlerInt aDriverFeedback, final DoPrintResult aResult) {
    	PJLFeedback feedback = new PJLFeedback(getSocket(), aJobLocator, aController);

    	feedback.addCommandProcessor(PJLUStatusJobCommand.COMMAND, new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onPJLUStatusJobCommand((PJLUStatusJobCommand) command, aResult, feedback);
			}
		});
		feedback.addCommandProcessor(PJLUStatusPageCommand.COMMAND, new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onPJLUStatusPageCommand((PJLUStatusPageCommand) command, aDriverFeedback, aResult, feedback);
			}
		});
		feedback.addCommandProcessor(PJLUStatusDeviceCommand.COMMAND, new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onPJLUStatusDeviceCommand((PJLUStatusDeviceCommand) command, aDriverFeedback, aResult, feedback);
			}
		});
		feedback.addCommandProcessor(PJLErrorCommand.class.getSimpleName(), new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onErrorCommand((PJLErrorCommand) command);
			}
		});
		feedback.addCommandProcessor(PJLIOErrorCommand.class.getSimpleName(), new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onIOErrorCommand((PJLIOErrorCommand) command);
			}
		});
		feedback.addCommandProcessor("UnknowPJLCommand", new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onUnknownCommand((UnknownPJLCommand) command);
			}
		});
		feedback.addCommandProcessor("timeout", new PJLCommandProcessorInt() {
			@Override
			public void process(PJLCommandInt command) {
				onTimeoutCommand((TimeoutCommand) command, aDriverFeedback, aResult);
			}
		});
		feedback.setTimeout(getTimeout());
		feedback.setTimeoutEnabled(isTimeoutEnabled());
		return feedback;
    }
    
    public void onPJLUStatusJobCommand(PJLUStatusJobCommand cmd, DoPrintResult aResult, PJLFeedback aFeedback) {
        // A job end stops the reader, then records pages and printed; a cancel only sets aborted
        // at printer, which onDoPrintResult reports as an abort.
        if (cmd.isEnd()) {
        	aFeedback.stop();
            aResult.setPrintedPages(cmd.getPages());
            aResult.setPrinted(true);
        } else if (cmd.isCanceled()) {
        	aResult.setAbortedAtPrinter(true);
        	aFeedback.stop();
        }
    }

    public void onPJLUStatusPageCommand(PJLUStatusPageCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback, DoPrintResult aResult, PJLFeedback aFeedback) {
    	// The counter rises before the callbacks, so after three page statuses setPrintedPages
    	// gets 3, whatever page numbers the printer sends.
    	increasePrintedPagesCounter();

		try {
			String msg = "page #" + aCommand.getPageNumber() + " printed";
			aDriverFeedback.addJobHistoryMessage(aCommand.getJobLocator(), msg);
			aDriverFeedback.setPagePrinted(aCommand.getJobLocator(), aCommand.getPageNumber());
			aDriverFeedback.setPrintedPages(aCommand.getJobLocator(), getPrintedPages());
		} catch (Exception e) {
			// Any callback failure marks the result failed and stops the reader, which ends
			// joinFeedBack's loop and leads onDoPrintResult to rethrow e.
			aResult.setFailed(true);
			aResult.setMessage(e.getMessage());
			aResult.setException(e);
			aFeedback.stop();
		}
    }

    public void onPJLUStatusDeviceCommand(PJLUStatusDeviceCommand cmd, PrinterDriverFeedbackHandlerInt aDriverFeedback, DoPrintResult aResult, PJLFeedback aFeedback) {
    	final String displayMessage = cmd.getDisplayMessage();
		// A NullPointerException from the callback is ignored and leaves the job running; any
		// other exception fails the job the same way a page callback failure does.
		try {
			aDriverFeedback.setDisplayMessage(displayMessage);
		} catch (NullPointerException e) {
			//ignore
		} catch (Exception e) {
			aResult.setFailed(true);
			aResult.setMessage(e.getMessage());
			aResult.setException(e);
			aFeedback.stop();
		}
    }

    public void onErrorCommand(PJLErrorCommand cmd) {
    	log.error(cmd.getErrorMessage(), cmd.getException());
    }
    
    public void onIOErrorCommand(PJLIOErrorCommand cmd) {
    	log.error(cmd.getErrorMessage(), cmd.getException());
    }

    public void onUnknownCommand(UnknownPJLCommand cmd) {
    	log.error("Unknown command " + cmd.getCommand() + ", command string as followed: " + cmd.getCommandString());
    }
    
    /**
     * Only logs; PJLFeedback stops the reader itself after this call, which ends joinFeedBack.
     */
    public void onTimeoutCommand(TimeoutCommand cmd, PrinterDriverFeedbackHandlerInt aDriverFeedback, DoPrintResult aResult) {
    	if (log.isEnabledFor(Priority.DEBUG)) {
    		log.debug("feedback thread stopped on timeout");
		}
    }
    
    public boolean isTimeoutEnabled() {
		return isTimeoutEnabled;
	}

	public void setTimeoutEnabled(boolean timeoutEnabled) {
		this.isTimeoutEnabled = timeoutEnabled;
	}

	/**
     * Return timeout in milliseconds
     * to wait until receive a next feedback from printer.
     * After timeout is occured, the feedback thread will be stopped.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Define timeout in milliseconds
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

	public boolean isPrintedAfterTimeout() {
		return isPrintedAfterTimeout;
	}

	public void setPrintedAfterTimeout(boolean isPrinted) {
		this.isPrintedAfterTimeout = isPrinted;
	}
	
	/**
	 * Writes a ping every MONITOR_CONNECTION_PING (30 * 100 = 3000 ms) while both the controller
	 * and the reader are running. Only InterruptedException is swallowed; a failed ping write
	 * leaves the loop with an exception that doPrint only logs, because the job is already
	 * delivered by then.
	 */
	private void joinFeedBack(PJLFeedback aFeedback, OutputStream aOutput, RuntimeControllerInt aController) throws Exception {
        final byte[] ping = PJLUtil.getPingCommand(PING_COMMAND).getBytes();

        while (!aController.isStopped() && !aFeedback.isStopped()) {
            try {
            	copy(ping, aOutput, aController);
				Thread.currentThread().sleep(MONITOR_CONNECTION_PING);
			} catch (InterruptedException e) {
				//ignore
			}
        }
	}
	
	private int getPrintedPages() {
		return printedPages;
	}

	private void resetPrintedPagesCounter() {
		printedPages = 0;
	}
	
	private void increasePrintedPagesCounter() {
		printedPages++;
	}
}

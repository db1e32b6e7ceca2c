/*
 * Sends a print job unchanged over a TCP socket to the configured host and port, 9100 by default,
 * and reports the outcome to the feedback handler. print opens the job's data stream first and
 * then the socket. It starts a watcher thread, calls doPrint to copy the data, and calls
 * onDoPrintResult to turn the result into a callback. Subclasses override those two methods to
 * change what is sent and how results are reported. The watcher closes the streams and the socket
 * once the command reports itself stopped, which makes a blocked copy fail so that a cancelled job
 * ends.
 */
package com.lh.spooler.printer2.raw;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.RuntimeControllerInt;
import com.lh.spooler.printer2.SocketPrinterDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RAWPrinterDriver extends SocketPrinterDriver {
	protected static Logger log = Logger.getLogger("spooler.printer.driver.raw");

	public static final int DEFAULT_RAW_PORT = 9100;
	private Socket socket;
	/**
	 * Holds the stop flag of the current watcher; startStreamsWatcher replaces it on every print.
	 */
	private volatile AtomicBoolean stopStreamsWatcher = new AtomicBoolean();
	
	public RAWPrinterDriver(String aHostName) {
		this(aHostName, DEFAULT_RAW_PORT);
	}
	
	public RAWPrinterDriver(String aHostName, int aPortNumber) {
		super(aHostName, aPortNumber);
	}

	private void stopStreamsWatcher() {
		stopStreamsWatcher.set(true);
	}
	
	private void startStreamsWatcher(final RuntimeControllerInt aController,
									 final OutputStream aOutput,
									 final InputStream aInput,
									 final Socket aSocket) {
		// Per-run flag: print() sets it in its finally block so this watcher ends and repeats the
		// close calls, which are harmless on streams already closed.
		final AtomicBoolean stop = new AtomicBoolean();
		stopStreamsWatcher = stop;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Polls once a second; the command passed in as aController is what reports a
					// stop.
					while (!aController.isStopped() && !stop.get()) {
						Thread.sleep(1000);
					}
				} catch (Throwable e) {
				} finally {
					closeStream(aInput);
					closeStream(aOutput);
					closeSocket(aSocket);
				}
			}
		});
		t.setName("RAWDriver-StreamWatcher@" + t.hashCode());
		t.start();
	}
	
	/**
	 * A failure to open the source is reported as a failed job, and a failure to connect as a
	 * delivery problem; both return early, and the finally block still closes whatever was opened.
	 */
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		InputStream source = null;
		OutputStream destination = null;
		Socket socket = null;
		
		try {
			// Open source stream
			try {
				source = aCommand.getDataStream();
			} catch (Exception e) {
				onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "unable to open source stream: " + e.getMessage());
				return;
			}
			
			// Try to open destination stream
			try {
				socket = new Socket(getHostName(), getPort());
				setSocket(socket);
				destination = socket.getOutputStream();
			} catch (Exception e) {
				onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to establish connection: " + e.getMessage());
				return;
			}
			
			// at this point all streams are opened and print may start
			startStreamsWatcher(aCommand, destination, source, socket);
			DoPrintResult res = doPrint(source, destination, aCommand, aDriverFeedback);
			onDoPrintResult(res, aCommand.getJobLocator(), aDriverFeedback);
		} finally {
			// Ends the watcher first; the closes after it also cover the early-return paths where
			// no watcher was started.
			stopStreamsWatcher();
			closeStream(source);
			closeStream(destination);
			closeSocket(socket);
			setSocket(null);
		}
	}

	/**
	 * Checks printed before aborted and delivery problem; a result with none of the three set
	 * throws instead of reporting anything.
	 */
	protected void onDoPrintResult(DoPrintResult aResult, JobLocator aJobLocator,
								   PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		if (aResult == null)
			throw new IllegalArgumentException("DoPrintResult object can't be NULL");

		if (aResult.isPrinted())
			onJobPrinted(aDriverFeedback, aJobLocator, "job printed");
		else if (aResult.isAborted())
			onJobAborted(aDriverFeedback, aJobLocator, "job aborted");
		else if (aResult.isDeliveryProblem())
			onJobDeliveryProblem(aDriverFeedback, aJobLocator, aResult.getMessage());
		else
			throw new RuntimeException("unknow do-print result: " + aResult);
	}
	
	/**
	 * Exactly one flag is set: if copy throws while the command is not stopped, the result is a
	 * delivery problem that carries the exception message; otherwise the stop state alone decides
	 * between aborted and printed.
	 */
	protected DoPrintResult doPrint(InputStream aSource, OutputStream aDestination,
									PrintJobCommand aCommand,
									PrinterDriverFeedbackHandlerInt aDriverFeedback) {
		DoPrintResult res = new DoPrintResult();
		try {
			copy(aSource, aDestination, aCommand);
		} catch (Exception e) {
			if (!aCommand.isStopped()) {
				res.setDeliveryProblem(true);
				res.setMessage("unable to transfer data: " + e.getMessage());
				if (log.isEnabledFor(Priority.WARN))
					log.warn("unable to transfer data: ", e);
			}
		}
		// A transfer cut off by a stop, with or without an exception, counts as aborted, not as a
		// delivery problem.
		if (!res.isDeliveryProblem()) {
		if (aCommand.isStopped())
			res.setAborted(true);
		else
			res.setPrinted(true);
	}
		return res;
	}
	
	/**
	 * Accepts null so cleanup code can call it for a socket that was never opened; errors on close
	 * are ignored.
	 */
	private void closeSocket(Socket aSocket) {
		if (aSocket != null) {
			try {
				aSocket.close();
			} catch (Exception e) {
				// just swallow
			}
		}
	}
	
	private void setSocket(Socket aSocket) {
		socket = aSocket;
	}
	
	/**
	 * Returns the socket of the print in progress, or null before a connection is made and after
	 * print finishes.
	 */
	protected Socket getSocket() {
		return socket;
	}
}

/*
 * Sends a print job's data stream to a printer over a plain TCP socket and turns the outcome into
 * one job callback. print opens the source, connects, starts a watcher thread, then hands both
 * streams to doPrint, whose DoPrintResult onDoPrintResult maps to printed, aborted or delivery
 * problem. The watcher and print's finally block both close the streams and socket. The socket is
 * kept in a field during the job so subclasses can read it through getSocket.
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

/**
 * RAWPrinterDriver delivers print jobs to the printer using the RAW protocol.
 */
public class RAWPrinterDriver extends SocketPrinterDriver {
	protected static Logger log = Logger.getLogger("spooler.printer.driver.raw");

	/**
	 * Default RAW-Port the printer uses to listen to.
	 * 9100 : default RAW-Port on the printer
	 */
	public static final int DEFAULT_RAW_PORT = 9100;
    
    private Socket socket;
    /**
     * Holds the stop flag of the latest watcher; each startStreamsWatcher call puts a fresh
     * AtomicBoolean here, so stopStreamsWatcher only stops the most recent one.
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
    
    /**
     * Polls once a second until the controller reports stopped or its own flag is set, then closes
     * input, output and socket; closing the socket makes a copy blocked on it fail, so a stopped
     * job does not hang in doPrint.
     */
    private void startStreamsWatcher(final RuntimeControllerInt aController, final OutputStream aOutput, final InputStream aInput, final Socket aSocket) {
    	final AtomicBoolean stop = new AtomicBoolean();
    	stopStreamsWatcher = stop;
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (;;) {
						if (aController.isStopped() || stop.get()) {
							return;
						}
						Thread.currentThread().sleep(1000);
					}
				} catch (Throwable e) {
					//ignore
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

    @Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
        InputStream source = null;
        OutputStream destination = null;
        Socket socket = null;

		// A source that cannot be opened is reported as a failed job, while a connection that
		// cannot be made is reported as a delivery problem; both return before doPrint runs.
		try {
			try {
				source = aCommand.getDataStream();
			} catch (Exception e) {
				onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "unable to open source stream: " + e.getMessage());
				return;
			}

			try {
				socket = new Socket(getHostName(), getPort());
				setSocket(socket);
				destination = socket.getOutputStream();
			} catch (Exception e) {
				//some job delivery problem occured
				onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to establish connection: " + e.getMessage());
				return;
			}

			// aCommand serves as the controller, so stopping the job wakes the watcher within
			// about a second.
			startStreamsWatcher(aCommand, destination, source, socket);

			DoPrintResult res = doPrint(source, destination, aCommand, aDriverFeedback);
			onDoPrintResult(res, aCommand.getJobLocator(), aDriverFeedback);
		} finally {
			// The watcher is flagged first, and these closes also run after either early return
			// above.
			stopStreamsWatcher();
			closeStream(source);
			closeStream(destination);
			closeSocket(socket);
			setSocket(null);
		}
	}

	/**
	 * react on the job print result
	 * @param aResult the job print result
	 * @param aJobLocator the job identification
	 * @param aDriverFeedback the printer driver feedback
	 * @throws Exception
	 */
	protected void onDoPrintResult(DoPrintResult aResult, JobLocator aJobLocator, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		// Flags are checked in the order printed, aborted, delivery problem; a result with none of
		// them set throws instead of reporting.
		if (aResult == null) {
			throw new IllegalArgumentException("DoPrintResult object can't be NULL");
		} else {
			if (aResult.isPrinted()) {
				onJobPrinted(aDriverFeedback, aJobLocator, "job printed");
			} else if (aResult.isAborted()) {
				onJobAborted(aDriverFeedback, aJobLocator, "job aborted");
			} else if (aResult.isDeliveryProblem()) {
				onJobDeliveryProblem(aDriverFeedback, aJobLocator, aResult.getMessage());
			} else {
				throw new RuntimeException("unknow do-print result: " + aResult);
			}
		}
	}
	
	protected DoPrintResult doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) {
		final DoPrintResult res = new DoPrintResult();
		try {
			// An exception while the command is stopped is not a delivery problem: it falls
			// through below and is reported as aborted, for example a copy broken by the watcher
			// closing the socket after a stop.
			copy(aSource, aDestination, aCommand);
		} catch (Exception e) {
			if (!aCommand.isStopped()) {
				res.setDeliveryProblem(true);
				res.setMessage("unable to transfer data: " + e.getMessage());
				if (log.isEnabledFor(Priority.WARN)) {
					log.warn("unable to transfer data: ", e);
				}
			}
		}
		// A copy that ended with the command stopped counts as aborted, not
		// printed.
		if (!res.isDeliveryProblem()) {
			if (aCommand.isStopped()) {
				res.setAborted(true);
			} else {
				res.setPrinted(true);
			}
		}
		return res;
	}
	
	/**
	 * Close errors are swallowed so that cleanup in finally blocks cannot replace the job's own
	 * outcome with an exception.
	 */
	private void closeSocket(Socket aSocket) {
		if (aSocket != null) {
			try {
				aSocket.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	private void setSocket(Socket aSocket) {
		this.socket = aSocket;
	}
	
	protected Socket getSocket() {
		return socket;
	}
}

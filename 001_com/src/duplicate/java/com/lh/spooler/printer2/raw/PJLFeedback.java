/*
 * Sends a print job's data unchanged over a TCP socket and reports the outcome through the
 * feedback handler. The parent listens on the printer socket on its own thread for PJL responses
 * and splits the incoming characters into one response at each value 12. PJLCommandFactory turns
 * each response into a command, and the processor registered for that command's key handles it.
 * start launches the reading thread, but stop only sets a flag that the loop checks, so a read
 * blocked on the socket ends within the two-second socket timeout. After transferComplete, if the
 * timeout is enabled, a timer fires a TimeoutCommand, disables further processing and stops the
 * loop. Read errors become PJLIOErrorCommand or PJLErrorCommand and go through the same processor
 * lookup.
 */
package com.lh.spooler.printer2.raw;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.command.PJLCommandFactory;
import com.lh.spooler.printer.command.PJLCommandInt;
import com.lh.spooler.printer.command.PJLCommandProcessorInt;
import com.lh.spooler.printer.command.PJLErrorCommand;
import com.lh.spooler.printer.command.PJLIOErrorCommand;
import com.lh.spooler.printer.command.TimeoutCommand;
import com.lh.spooler.printer2.RuntimeControllerInt;

import de.welreren.util.ThreadNameUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class PJLFeedback implements Runnable {
	private static Logger log = Logger.getLogger("spooler.printer.pjl-response");
	
	/**
	 * Used as milliseconds by Timer.schedule, so the default timeout is ten minutes.
	 */
	public static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;
	/**
	 * Read timeout in milliseconds; it limits how long a blocked read delays noticing stop() or a
	 * stopped controller.
	 */
	private static final int SOCKET_TIMEOUT = 2000;
	
	private long timeout = DEFAULT_TIMEOUT;

	/**
	 * Timer that fires the timeout command after the transfer is complete.
	 */
	private Timer timer;
	/**
	 * Null means not started or already stopped; start and stop both synchronize on this instance
	 * when they change it.
	 */
	private Thread thread = null;
	/**
	 * Maps the key returned by PJLCommandInt.getCommand to its processor; a key with no entry
	 * falls back to NULL_PROCESSOR.
	 */
	private Map commandProcessors;
	private JobLocator currentJob;
	private Socket socket;
	
	private boolean timeoutEnabled;
	/**
	 * Cleared by onTimeout so responses arriving after a timeout are logged and dropped; run sets
	 * it back to true when it ends.
	 */
	private boolean processCommands;
	private boolean stopMe;
	private RuntimeControllerInt controller;
	
	public PJLFeedback(Socket aSocket, JobLocator aJobLocator, RuntimeControllerInt aController) {
		currentJob = aJobLocator;
		controller = aController;
		commandProcessors = new HashMap();
		socket = aSocket;
		processCommands = true;
	}
	
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * One Timer is reused per instance; once stopTimer has cancelled it, a new Timer is created
	 * on the next call.
	 */
	public void startTimer() {
		if (timer == null)
			timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
			  
		timer.schedule(new TimerTask() {
			public void run() { onTimeout(); }
	 	}, getTimeout());
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs on the timer thread: it drops further responses first, then hands the TimeoutCommand to
	 * its processor, then asks the reading loop to end.
	 */
	private void onTimeout() {
		setProcessCommands(false);
		
		TimeoutCommand command = new TimeoutCommand();
		getProcessor(command).process(command);
		stop();
	}
	
	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setName("PJLResponse@" + hashCode());
			stopMe = false;
			thread.start();
		}
	}
	
	/**
	 * Only sets the flag and forgets the thread, so isStopped returns true at once while the
	 * reading thread may still sit in a read for up to the socket timeout.
	 */
	public synchronized void stop() {
		if (thread != null) {
			stopMe = true;
			thread = null;
		}
	}
	
	public synchronized boolean isStopped() {
		return thread == null ? true : !thread.isAlive();
	}
	
	public void run() {
		// Set init value to Integer minimum, to be sure that 
	    // first byte isn't equal to -1 (socket closed or timeout)
		int input = Integer.MIN_VALUE;
		BufferedReader reader;
		StringBuffer response = new StringBuffer();
		try {
			// Read stream
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			// Sets a default timeout for all socket having 
			// called read on this stream.
			socket.setSoTimeout(SOCKET_TIMEOUT); // 2 seconds
			
			// The loop ends when the controller stops, when stop() has been called, or when read
			// returns -1 at the end of the stream.
			while (!controller.isStopped() && !stopMe && -1 != input) {
				try {
					// read input; 
					// read() -> no data? block until it's read or timeout
					// read() w/o timeout -> block until it's read or socket closed exception
					input = reader.read();
					response.append((char)input);
											
					// Response string is complete
					if (input == 12) {
						if (isProcessCommands()) {
							if (log.isDebugEnabled()) {
								log.debug(response.toString());
							}
							// process response string
							PJLCommandInt command = getCommand(response.toString());
							getProcessor(command).process(command);
						} else {
							if (log.isDebugEnabled()) {
								log.debug("command processing disabled - command ignored: "
										+ response.toString());
							}
						}
						// Clearing the buffer starts the next response; without it each command
						// would also contain every earlier response.
						response.delete(0, response.length());
					}
				} catch (SocketTimeoutException e) {
					if (log.isDebugEnabled()) {
						log.debug("Socket timeout -> read was blocked for " + SOCKET_TIMEOUT + " millisec.", e);
					}
				}
			}
		} catch (IOException e) {
			String errMsg = "Unable to read from stream. Response listening stopped.";
			log.error(errMsg, e);
			PJLIOErrorCommand command = new PJLIOErrorCommand();
			command.init(errMsg, e);
			getProcessor(command).process(command);
		} catch (Exception e) {
			String errMsg = "Unexpected error during response listening";
			log.error(errMsg, e);
			PJLErrorCommand command = new PJLErrorCommand();
			command.init(errMsg, e);
			getProcessor(command).process(command);
		} finally {
			// Runs on every exit path, so a pending timeout never fires once listening has ended,
			// and processing is switched back on for a later start.
			stopTimer();
			setProcessCommands(true);
		}
	}
	
	/**
	 * The response is trimmed and upper-cased before the factory sees it, so processors need not
	 * handle case or surrounding whitespace; each command carries the job this listener was
	 * created for.
	 */
	private PJLCommandInt getCommand(String aPJL) throws Exception {
		if (aPJL != null)
			aPJL = aPJL.trim().toUpperCase();

		PJLCommandInt command = PJLCommandFactory.getCommand(aPJL);
		command.setJobLocator(currentJob);
		
		return command;
	}
	
	private PJLCommandProcessorInt getProcessor(PJLCommandInt aCommand) {
		PJLCommandProcessorInt processor;
		processor = (PJLCommandProcessorInt)commandProcessors.get(aCommand.getCommand());
		return processor != null ? processor : NULL_PROCESSOR;
	}
	
	/**
	 * A later call with the same key replaces the earlier processor.
	 */
	public void addCommandProcessor(String aCommand, PJLCommandProcessorInt aProcessor) {
		commandProcessors.put(aCommand, aProcessor);
	}
	
	/**
	 * Called once the job data has been sent; when the timeout is disabled it does nothing.
	 */
	public void transferComplete() {
		if (isTimeoutEnabled())
			startTimer();
	}

	private static final PJLCommandProcessorInt NULL_PROCESSOR = new PJLCommandProcessorInt() {
		public void process(PJLCommandInt aCmd) {
			log.error("unable to find processor for command [" + aCmd.getCommandString() + "]");	
		}
	};
	
	public boolean isTimeoutEnabled() {
		return timeoutEnabled;
	}

	public void setTimeoutEnabled(boolean aTimeOutEnabled) {
		timeoutEnabled = aTimeOutEnabled;
	}

	private void setProcessCommands(boolean aProcessCommands) {
		this.processCommands = aProcessCommands;
	}

	private boolean isProcessCommands() {
		return processCommands;
	}
}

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

/**
 * PJLFeedback reads a response from a printer and process the PJL commands.
 */
public class PJLFeedback implements Runnable {
	private static final Logger log = Logger.getLogger("spooler.printer.pjl-response");

	/**
     * Default timeout in milliseconds. If no feedback commands was send from printer
     * and timeout occurs, the feedback is stopped.
     */
    public static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

    /** Global socket's timeout */
	private static final int SOCKET_TIMEOUT = 5000;

	/**
	 * Starts at DEFAULT_TIMEOUT, which is ten minutes; the value is handed to Timer.schedule as
	 * milliseconds unless setTimeout replaces it.
	 */
	private long timeout = DEFAULT_TIMEOUT;
	private Timer timer;
    private Thread thread = null;

    /**
     * Containg all command Processor
     * key: String (command-string),
     * value: PJLCommandProcessorInt
     */
    private final Map<String, PJLCommandProcessorInt> commandProcessors;
    private final JobLocator currentJob;
    private final Socket socket;
    
    private boolean timeoutEnabled;
	private boolean processCommands;
	private boolean stopMe;
	private final RuntimeControllerInt controller;
    /**
     * Fallback for commands with no registered processor, so getProcessor never returns null and
     * dispatch never throws; the command is only logged.
     */
    private static final PJLCommandProcessorInt NULL_PROCESSOR = (command) -> log.error("unable to find processor for command [" + command.getCommandString() + "]"); 

	/**
     * Create a new PJL Response object
     *
     * @param aSocket a Socket from that data should be downloaded
     * @param aJobLocator to identify a printing job
     * @param aController  controls the job
     */
    public PJLFeedback(Socket aSocket, JobLocator aJobLocator,
            RuntimeControllerInt aController) {
        currentJob = aJobLocator;
        controller = aController;
        commandProcessors = new HashMap<>();
        socket = aSocket;
        processCommands = true;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout timeout in milliseconds
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

	/**
	 * Each call schedules one more one-shot task on the same Timer. After stopTimer has cancelled
	 * the Timer, a new Timer is created on the next call.
	 */
	public void startTimer() {
		if (timer == null) {
			timer = new Timer( ThreadNameUtil.getThreadName(getClass().getName()) ); 
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimeout();
			}
		}, getTimeout());
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Processing is switched off before the timeout is dispatched, so a response that arrives
	 * while stopping is logged and not processed.
	 */
	private void onTimeout() {
		setProcessCommands(false);
		final TimeoutCommand command = new TimeoutCommand();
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
     * Only sets a flag; the reader thread notices it at its next loop test, which can be up to
     * SOCKET_TIMEOUT later while a read is blocked.
     */
    public synchronized void stop() {
        if (thread != null) {
        	stopMe = true;
            thread = null;
        }
    }

    /**
     * Also true once the thread has finished on its own, for example at end of stream or after an
     * error.
     */
    public synchronized boolean isStopped() {
        return ((thread == null) || !thread.isAlive());
    }

    @Override
    public void run() {
    	int input = Integer.MIN_VALUE;
    	final StringBuilder response = new StringBuilder();
    	try {
    		final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The short read timeout keeps the loop from blocking forever, so stopMe and the
			// controller are checked at least every 5 s.
			socket.setSoTimeout(SOCKET_TIMEOUT);
    		// When read returns -1 (end of stream), that value is still appended as a char before
    		// the loop exits.
    		while (!controller.isStopped() && !stopMe && -1 != input) {
    			try {
	    			input = reader.read();
	    			response.append((char) input);
	    			// a form feed terminates a PJL response
	    			if (input == 12) {
	    				if (isProcessCommands()) {
							if (log.isDebugEnabled()) {
								log.debug(response.toString());
							}
	    					final PJLCommandInt command = getCommand(response.toString());
	    					getProcessor(command).process(command);
		    			} else {
		    				if (log.isDebugEnabled()) {
								log.debug("command processing disabled - command ignored: " + response.toString());
							}
		    			}
						// Clears the buffer only after a form feed, so one response can span many
						// reads.
						response.delete(0, response.length());
	    			}
    			} catch (SocketTimeoutException e) {
    				if (log.isDebugEnabled()) {
    					log.debug("Socket timeout -> there were no data from printer for " + SOCKET_TIMEOUT + " ms");
					}
    			}
    		}
        } catch(IOException e) {
    		String errMsg = "Unable to read from stream. Response listening stopped.";
    		log.error(errMsg, e);
    		final PJLIOErrorCommand command = new PJLIOErrorCommand();
    		command.init(errMsg, e);
    		getProcessor(command).process(command);
    	} catch(Exception e) {
    		String errMsg = "Unexpected error during response listening";
    		log.error(errMsg, e);
    		final PJLErrorCommand command = new PJLErrorCommand();
    		command.init(errMsg, e);
    		getProcessor(command).process(command);
    	} finally {
    		stopTimer();
    		// Re-enables processing for a later run once a timeout has disabled it.
    		setProcessCommands(true);
    	}
    }
    
    private PJLCommandInt getCommand(String aCommandString) {
    	if (aCommandString != null) {
    		// Normalized before the factory lookup, so keys are matched in upper case without
    		// surrounding whitespace.
    		aCommandString = aCommandString.trim().toUpperCase();
    	}
    	final PJLCommandInt command = PJLCommandFactory.getCommand(aCommandString);
    	command.setJobLocator(currentJob);
    	return command;
    }
    
    private PJLCommandProcessorInt getProcessor(PJLCommandInt aCommand) {
    	final PJLCommandProcessorInt processor = commandProcessors.get(aCommand.getCommand());
    	return (processor != null) ? processor : NULL_PROCESSOR;
    }

    /**
     * Stores a PJLCommandProcessorInt under a command in a map
     *
     * @param aCommand the PJL command
     * @param aProcessor the command processor handles the command
     */
    public void addCommandProcessor(String aCommand, PJLCommandProcessorInt aProcessor) {
        commandProcessors.put(aCommand, aProcessor);
    }

    public void transferComplete() {
    	if (isTimeoutEnabled()) {
    		startTimer();
    	}
    }

	public boolean isTimeoutEnabled() {
		return timeoutEnabled;
	}

	public void setTimeoutEnabled(boolean aTimeOutEnabled) {
		this.timeoutEnabled = aTimeOutEnabled;
	}
	
	private void setProcessCommands(boolean aProcessCommands) {
		this.processCommands = aProcessCommands;
	}

	private boolean isProcessCommands() {
		return processCommands;
	}
}

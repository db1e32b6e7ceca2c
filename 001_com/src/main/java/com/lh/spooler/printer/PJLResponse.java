/*
 * Reads a printer's replies on a background thread and dispatches each reply as a PJL command. run
 * collects characters from the connection until a form feed arrives. It then turns the text into a
 * command through PJLCommandFactory, tags it with the current job and passes it to the processor
 * registered for its command name, or to a fallback that only logs. Read failures are dispatched
 * as PJLIOErrorCommand or PJLErrorCommand. An optional timer started with startTimer calls stop
 * after the timeout; stop shuts down socket input to end the read loop, and run then dispatches a
 * TimeoutCommand.
 */
package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.command.PJLCommandFactory;
import com.lh.spooler.printer.command.PJLCommandInt;
import com.lh.spooler.printer.command.PJLCommandProcessorInt;
import com.lh.spooler.printer.command.PJLErrorCommand;
import com.lh.spooler.printer.command.PJLIOErrorCommand;
import com.lh.spooler.printer.command.TimeoutCommand;

import de.welreren.util.ThreadNameUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * klasa odpowiedzialna za nasłuchiwanie odpowiedzi z drukarki; odczytuje dane
 * aż drukarka zwróci znak form feed, a następnie przekazuje zebraną odpowiedź
 * jako komendę PJL do odpowiedniego procesora
 */
public class PJLResponse implements Runnable {
    /** timeout odczytu z socket'u w milisekundach */
    private static final int SO_TIMEOUT = 2000;

    /** logger dla klasy */
    private static Logger log = Logger
            .getLogger("spooler.printer.pjl-response");
    
    /**
     * standardowa wartość timeout'u
     */
    public static final int DEFAULT_TIMEOUT = 600 * 1000;

    /** wartość timeout'u */
    private long timeout;
    
    /** timer odmierzający timeout */
    private Timer timer;
    
    /** flaga przekroczenia czasu */
    private boolean isOnTimeout = false;
    
    /**
     * Non-null only between start and stop; start, stop and getThread guard it with this object's
     * lock.
     */
    private Thread thread;
    
    /**
     * Checked by the read loop at least every SO_TIMEOUT milliseconds because of the socket read
     * timeout.
     */
    private boolean stopMe;
    
    /** mapa skojarzenia procesorów z komendami PJL */
    private Map commandProcessors;
    
    /** aktualnie rozwiązywane zlecenie */
    private JobLocator currentJob;
    
    SocketConnection connection;
    
    public PJLResponse(JobLocator aJobLocator, SocketConnection aConnection) {
        super();
        timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
        // Used as milliseconds by Timer.schedule, so the default is ten minutes.
        timeout = DEFAULT_TIMEOUT;
        thread = null;
        currentJob = aJobLocator;
        commandProcessors = new HashMap();
        connection = aConnection;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * The flag is cleared before scheduling, so only a timeout from this schedule is reported by
     * run's finally block.
     */
    public void startTimer() {
        isOnTimeout = false;
        
        timer.schedule(new TimerTask() {
            public void run() {
                onTimeout();
            }
        }, getTimeout());
    }
    
    private void stopTimer() {
        timer.cancel();
    }

    /**
     * Runs on the timer's thread; the flag must be set before stop, because run checks it in
     * finally once the loop ends.
     */
    private void onTimeout() {
        isOnTimeout = true;
        stop();
    }
    
    /**
     * After stop the thread reference is null, so join returns at once without waiting for the
     * reader thread to exit.
     */
    public void join() throws Exception {
        Thread t = getThread();
        if (t != null) {
            t.join();
        }
    }
    
    /**
     * A second call while the reader thread is registered does nothing, so only one reader thread
     * runs per start.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setName("PJLRsponse-legacy@" + hashCode());
            stopMe = false;
            thread.start();
        }
    }
    
    private synchronized Thread getThread() {
        return thread;
    }
    
    /**
     * Shutting down input makes a blocked read return end-of-stream, so the loop ends without
     * waiting for the next socket timeout.
     */
    public synchronized void stop() {
        if (thread != null) {
            //zatrzymujemy timer, jeśli istnieje
            stopTimer();
            
            stopMe = true;
            thread = null;
            
            shutdownInput();
        }
    }
    
    /**
     * metoda zwraca informację o tym, czy wątek został zatrzymany
     */
    public boolean isStopped() {
        // True when the reader was never started, was stopped, or its thread has finished.
        return ((thread == null) ? true : !thread.isAlive());
    }
    
    public void run() {
        int input = Integer.MIN_VALUE;
        StringBuffer response = new StringBuffer();

        try {
            InputStream inputStream = connection.getInput();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // The 2-second read timeout wakes the loop regularly so it can notice stopMe; each
            // SocketTimeoutException is logged and the loop continues.
            connection.getSocket().setSoTimeout(SO_TIMEOUT);

            // Ends on stop or when read returns -1 at end of stream.
            while (!stopMe && -1 != input) {
                // w ten sposób odczytuję dane
                try {
                    input = reader.read();
                    response.append((char) input);
                    
                    // 12 = form feed, koniec odpowiedzi drukarki
                    if (input == 12) {
                    	if (log.isDebugEnabled()) {
    	                    log.debug(response.toString());
                    	}
                        
                        PJLCommandInt command = getCommand(response.toString());
                        getProcessor(command).process(command);
                        // The buffer is cleared only after dispatch, so each command carries
                        // exactly the text since the previous form feed.
                        response.delete(0, response.length());
                    }
                } catch (SocketTimeoutException e) {
                	if (log.isDebugEnabled()) {
	                    log.debug("Socket timeout -> read was blocked for "
	                            + SO_TIMEOUT + " millisec.", e);
                	}
                }
            }
        } catch (IOException e) {
            String errMsg = "Unable to read from stream." +
            		" Response listening stopped.";
            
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
            // Sent after any error command, so a timeout reaches its processor even when shutting
            // down the input caused an exception.
            if (isOnTimeout) {
                TimeoutCommand command = new TimeoutCommand();
                getProcessor(command).process(command);
            }
        }
    }
    
    /**
     * The text is trimmed and upper-cased before the factory lookup; null is passed to the factory
     * unchanged.
     */
    protected PJLCommandInt getCommand(String commandString) throws Exception {
        if (commandString != null) {
            commandString = commandString.trim().toUpperCase();
        }
        
        PJLCommandInt command = PJLCommandFactory.getCommand(commandString);
        command.setJobLocator(currentJob);
        return command;
    }
    
    /**
     * Looks up the processor by command.getCommand(), which must equal the key given to
     * addCommandProcessor; an unknown name falls back to NULL_PROCESSOR.
     */
    protected PJLCommandProcessorInt getProcessor(PJLCommandInt command) {
        PJLCommandProcessorInt processor = (PJLCommandProcessorInt) 
                commandProcessors.get(command.getCommand());
            
        return (processor != null ? processor : NULL_PROCESSOR);
    }
    
    /**
     * A second registration under the same command name replaces the first.
     */
    public void addCommandProcessor(String aCommand, PJLCommandProcessorInt aProcessor) {
        commandProcessors.put(aCommand, aProcessor);
    }
    
    private static final PJLCommandProcessorInt NULL_PROCESSOR = new PJLCommandProcessorInt() {
        public void process(PJLCommandInt command) {
            log.error("unable to find processor for command ["
                            + command.getCommandString() + "]");
        }
    };
    
    /**
     * metoda przerywa nasłuchiwanie na przychodzące komunikaty, zamykając
     * strumień wejściowy socket'u
     */
    private void shutdownInput() {
        try {
            connection.getSocket().shutdownInput();
        } catch (Exception e) {
            log.warn("Unable to shutdown input stream", e);
        }
    }
}

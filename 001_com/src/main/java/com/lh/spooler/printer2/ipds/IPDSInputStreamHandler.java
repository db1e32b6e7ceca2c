/*
 * Relays the job's stopped state to the external program's stdin on a separate thread. Once per
 * second it compares the command's stopped flag with the last value it acted on. When the flag has
 * changed, it writes a "pause" or "resume" line. The loop runs until stopThread sets the stop
 * flag, and the writer, together with the process stdin beneath it, is closed when the loop ends.
 */
package com.lh.spooler.printer2.ipds;

import com.lh.spooler.printer2.PrintJobCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * Class that helps handling messages from STDIN channele<br/>
 */
public class IPDSInputStreamHandler implements Runnable
{

    private static Logger log = Logger.getLogger("spooler.printer.driver.ipds-instreamhandler");

    /**
     * Poll interval. A pause or resume reaches the program up to about one second after the job's
     * state changes.
     */
    private static final int MILLIS_TO_SLEEP = 1000;

    private final String PROC_PAUSE = "pause";
    private final String PROC_RESUME = "resume";


    private OutputStream outStream;

    private PrintJobCommand command;

    private Thread inStream;

    /**
     * Last stopped value acted on. It is set at the start of run and updated after each change is
     * sent.
     */
    private boolean state;

    private boolean stopMe;
    /**
     * @param aOutStream
     * @param aCommand
     */
    public IPDSInputStreamHandler(OutputStream aOutStream, PrintJobCommand aCommand)
    {
        if (aOutStream == null)
            throw new IllegalArgumentException("OutStream cant' be NULL");
        outStream = aOutStream;
        command = aCommand;
        stopMe = false;

    }

    /**
     * Start this thread
     */
    public void start()
    {
        inStream = new Thread(this);
        inStream.setName("IPDSInputStreamHandler"+hashCode());
        inStream.start();
    }


    public void stopThread()
    {

        stopMe = true;
    }


    /** {@inheritDoc} */
    public void run()
    {
        OutputStreamWriter buffStr = new OutputStreamWriter(outStream);
        log.debug("Start handler for STDIN ");
        // Snapshot taken before the loop, so a job that is already stopped when the thread starts
        // sends no "pause" until the flag changes.
        state = command.isStopped();
        try
        {
            while(!stopMe)
            {
				// check if the program need to get a stop-/resume-command
                if(command.isStopped() != state)
                {
                    if(command.isStopped())
                    {
                        log.debug("change program state to stop");
                        sendEventToProgramInput(this.PROC_PAUSE, buffStr);
                    }
                    else
                    {
                        log.debug("try to resume the program");
                        sendEventToProgramInput(this.PROC_RESUME, buffStr);
                    }
                    // Re-read after sending rather than copied from the value tested above. A flip
                    // in between is therefore taken as already handled.
                    state = command.isStopped();
                }
                // An interrupt during the sleep throws, leaves the loop through the catch, and
                // still closes the writer.
                Thread.sleep(MILLIS_TO_SLEEP);
            }
        }
        catch (Exception e)
        {
            log.error("can't determine program state");
        }
        finally
        {
            try
            {
                // Closing the OutputStreamWriter also closes the wrapped process stdin, so the
                // program sees end of input.
                buffStr.close();
            }
            catch (IOException e)
            {
                log.warn("Unable to close input stream",e);
            }

        }
    }

    /**
     * This method puts any commands to standard input channel
     *
     * @param procCommand : command that should be written to standard input
     * @param buffStr : input stream
     */
    private void sendEventToProgramInput(String procCommand, OutputStreamWriter buffStr)
    {
        // A write failure is only logged, and run still records the new state, so the command is
        // not retried on the next poll.
        if(buffStr != null)
        {
            try
            {
                // Each command ends with CRLF as a complete line. flush pushes it through the
                // writer's buffer so the program sees it at once.
                buffStr.write(procCommand + "\r\n");
                buffStr.flush();
            }
            catch (Exception e)
            {
                log.error("can't write a command to STDIN");
            }
        }
    }


}

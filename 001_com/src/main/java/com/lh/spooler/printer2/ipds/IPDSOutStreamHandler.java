/*
 * Reads the external program's stdout line by line on its own thread and passes each line to an
 * IPDSStreamInt. start launches the reader. stopThread sets a flag, and destroyThread also
 * interrupts the thread. The loop ends at end of stream, when the flag is set, or on any
 * exception, which is logged.
 */
package com.lh.spooler.printer2.ipds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class IPDSOutStreamHandler implements Runnable
{
    private static Logger log = Logger.getLogger("spooler.printer.driver.ipds-outstreamhandler");

    private Thread streamThread;
    private InputStream inputStream;
    private final IPDSStreamInt iPDSStreamInt;
    private boolean stopMe;

    /**
     * @param aInputStream
     * @param aIpdsStreamInt
     */
    public IPDSOutStreamHandler(InputStream aInputStream, IPDSStreamInt aIpdsStreamInt)
    {
        if (aIpdsStreamInt == null)
            throw new IllegalArgumentException("stderr and stdout streamhandler cant' be NULL");

        iPDSStreamInt = aIpdsStreamInt;
        inputStream = aInputStream;
        stopMe=false;
    }


    /**
     * Start this thread
     */
    public void start()
    {
        streamThread = new Thread(this);
        streamThread.setName("IPDSOutStreamHandler"+hashCode());
        streamThread.start();
    }

    public void stopThread()
    {
        stopMe=true;
    }

    /** {@inheritDoc} */
    public void run()
    {
        try
        {

            log.debug("Start handler for STDOUT ");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String s = null;

            // The line is read before the flag is tested, so a line read after a stop request is
            // dropped rather than forwarded.
            while ((s=in.readLine())!=null && !stopMe)
           {
                    iPDSStreamInt.addProgrammFeedback(s);
            }
        }
        catch (Exception e)
        {
            log.error(e);
        }

    }


    /**
     * Stops the reader thread with the stop flag and an interrupt. Any exception is swallowed
     * here.
     */
    public void destroyThread() throws Exception
    {
        // If start was never called, streamThread is null, and the exception from interrupt lands
        // in the empty catch.
        try
        {
            stopMe = true;
            streamThread.interrupt();
        }
        catch (Exception e)
        {
        }
    }

}

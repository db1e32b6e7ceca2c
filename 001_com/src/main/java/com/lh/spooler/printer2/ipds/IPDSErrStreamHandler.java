/*
 * Reads the external program's stderr line by line on its own thread and passes each line to an
 * IPDSStreamInt. Lines that carry a page event are also turned into a page count call before being
 * forwarded. startThread launches the reader. stopThread only sets a flag that the loop checks
 * between lines.
 */
package com.lh.spooler.printer2.ipds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Class that helps handling messages from STDERR channele
 */
public class IPDSErrStreamHandler implements Runnable
{

    private static Logger log = Logger.getLogger("spooler.printer.driver.ipds-errstreamhandler");
    private Thread streamThread;
    private InputStream inputStream;
    private final IPDSStreamInt iPDSStreamInt;
    /**
     * Checked only before each readLine, so a stop takes effect once the next line arrives or the
     * stream ends.
     */
    private boolean stopMe;


    /**
     * @param aInputStream
     * @param aIpdsStreamInt
     */
    public IPDSErrStreamHandler(InputStream aInputStream, IPDSStreamInt aIpdsStreamInt)
    {
        if (aIpdsStreamInt == null)
            throw new IllegalArgumentException("stderr and stdout streamhandler cant' be NULL");

        iPDSStreamInt = aIpdsStreamInt;
        inputStream = aInputStream;
        stopMe = false;
    }


    /**
     * Start this thread
     */
    public void startThread()
    {
        streamThread = new Thread(this);
        streamThread.setName("IPDSErrStreamHandler"+hashCode());
        streamThread.start();
    }


    /**
     * Stop this thread
     */
    public void stopThread()
    {

        stopMe = true;
    }


    /** {@inheritDoc} */
    public void run()
    {
        try
        {
            log.debug("Start handler for STDERR ");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String s = null;
            
            // A readLine blocked on a silent process keeps the thread alive after stopThread. The
            // loop also ends when the program closes stderr.
            while(!stopMe && (s=in.readLine())!=null)
            {
            	// Page events are still forwarded as ordinary feedback after the page check.
            	checkStreamEvent(s);
                iPDSStreamInt.addProgrammFeedback(s);

            }
                log.debug("Stop reading__ERR");
        }
        catch (Exception e)
        {
            // An exception from the callbacks ends the reading loop, and later stderr output is no
            // longer drained.
            log.error("Exception during ErrStream reading ",e);
        }

    }

    /**
     * This method checks any stream incomming values
     *
     * @param streamEvent : incomming value
     */
    private void checkStreamEvent(String streamEvent) throws Exception
    {
        // check for STDERR for a PAGE Event 
        if(streamEvent.startsWith("PAGE:") && streamEvent.length() > 6)
        {
        	// Skips the five characters of "PAGE:" plus one separator character. For example
        	// "PAGE: 12" yields "12". The length check above guarantees that at least one
        	// character remains.
        	iPDSStreamInt.setPagePrinted(streamEvent.substring(6) );
        }
    }

}

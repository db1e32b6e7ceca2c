package com.lh.spooler.cluster;

import com.lh.spooler.SpoolerInt;

import org.apache.log4j.Logger;

/**
 * Class <code>AbstractReporter</code> is used as base class for all reporting
 * classes. It manages a worker tread where the reporting logic should run.
 *
 */
public abstract class AbstractReporter implements Runnable
{
    protected static final Logger log = Logger.getLogger("spooler.cluster.udp-reporter");
    
    /**
     * Set once and never cleared, so each instance launches at most one worker thread; calling
     * start() again, even after stop(), does nothing.
     */
    private Thread thread;
    private boolean stopMe;
    private final SpoolerInt spooler;

    /**
     * Creates a <code>AbstractReporter</code>.
     * @param aSpooler a <strong>not null</strong> Spooler.
     */
    public AbstractReporter(SpoolerInt aSpooler)
    {
        if (aSpooler == null)
        {
            throw new IllegalArgumentException("spooler can't be NULL");
        }
        spooler = aSpooler;
    }
    
    public SpoolerInt getSpooler()
    {
        return spooler;
    }

    public synchronized void start()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            // The hash code keeps thread names apart when several reporters of the same type run
            // together.
            thread.setName(getName() + "@" + hashCode());
            // Reset before the thread starts so that mainLoop sees a clear flag on its first
            // check.
            stopMe = false;
            thread.start();
        }
    }

    public synchronized void stop()
    {
        // This only raises a flag. The worker ends the next time mainLoop checks isStop(), so
        // stop() returns before the thread has finished.
        stopMe = true;
    }

    protected boolean isStop()
    {
        return stopMe;
    }

    public void run()
    {
        try
        {
            setUp();
            mainLoop();
        }
        catch (Exception e)
        {
            // a failure in setup or the loop silently ends the reporter
            return;
        }
        finally
        {
            // Runs even when setUp threw, so tearDown must cope with resources that were never
            // created.
            tearDown();
        }
    }

    public abstract String getName();

    public abstract void setUp() throws Exception;

    public abstract void mainLoop();

    public abstract void tearDown();
}

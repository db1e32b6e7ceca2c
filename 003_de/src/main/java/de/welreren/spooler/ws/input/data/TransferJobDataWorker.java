/*
 * Runs one driver's transfer on a thread of its own and records when it has ended. start can
 * succeed only once, and only if interrupt has not been called; interrupt passes the call on to
 * the driver and blocks any later start. run logs failures instead of throwing them and sets
 * finished in finally, so TransferSessionDataService.trimWorkers can poll isFinished to decide
 * when a session's workers can be dropped.
 */
package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferJobDataWorker implements Runnable
{
    private static Log log = LogFactory.getLog("spooler.ws.input.transfer-worker");

    private final String session;
    private final JobData data;
    private final TransferJobDataDriver driver;

    private boolean startable;
    private boolean finished = false;

    public TransferJobDataWorker(InputSession aSession, JobData aData,
            TransferJobDataDriver aDriver)
    {
        session = aSession.getID();
        data = aData;
        driver = aDriver;
        startable = true;
    }

    public synchronized TransferJobDataWorker start()
    {
        if (!startable)
            throw new RuntimeException("worker not startable");
        startable = false;
        // Returns this, so the caller can create, start and store the worker in a single
        // expression.
        new Thread(this).start();
        return this;
    }

    public synchronized TransferJobDataWorker interrupt()
    {
        startable = false;
        driver.interrupt();
        return this;
    }

    protected void setUp() throws Exception
    {
        log.debug("transfer started: job-data[" + data.getName() + "] session[" + session + "]");
    }

    protected void tearDown()
    {
        log.debug("transfer stopped: job-data[" + data.getName() + "] session[" + session + "]");
    }

    @Override
    public void run()
    {
        try {
            setUp();
            driver.transfer();
        } catch (Throwable t) {
            log.warn("transfer error: job-data[" + data.getName() + "] session[" + session + "]: "
                    + t.getMessage());
        } finally {
            tearDown();
            finished = true;
        }
    }

    public boolean isFinished()
    {
        return finished;
    }

}

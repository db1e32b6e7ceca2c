/*
 * Runs one IPP print-job request on a separate thread and keeps its outcome for the caller. run
 * stores either the response or the exception it caught in result, then sets finished.
 * waitUntilOperationFinished polls that flag every 100 ms, after which getResult returns an Object
 * that the caller must check by type.
 */
package de.welreren.spooler.ipp.variant;

import de.welreren.spooler.ipp.core.IppClient;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnablePrintJobOperation implements Runnable {

    private static Logger LOGGER = LoggerFactory.getLogger(RunnablePrintJobOperation.class);

    protected IppClient ippClient;
    protected File file;
    protected String jobName;
    protected volatile boolean finished;

    /**
     * Holds the IppResponse on success or the caught exception on failure; it is null until run
     * has stored one.
     */
    protected volatile Object result = null;

    public RunnablePrintJobOperation(IppClient ippClient, File file, String jobName) {
        this.ippClient = ippClient;
        this.file = file;
        this.jobName = jobName;
    }

    @Override
    public void run() {
        LOGGER.info("runnable printJobOperation started");
        // finished is volatile, so another thread polling it sees the update and the stored result
        // under the Java memory model.
        finished = false;
        try {
            result = ippClient.printJobOperation(file, jobName);
            LOGGER.info("ippResponse: " + result);
        } catch (IOException e) {
            LOGGER.error("printJobOperation failed with IOException: " + e);
            result = e;
        } catch (InterruptedException i) {
            LOGGER.error("printJobOperation interrupted: " + i.getMessage());
            result = i;
        } catch (Exception ex) {
            LOGGER.error("printJobOperation failed with Exception", ex);
            result = ex;
        }
        finished = true;
        LOGGER.info("runnable printJobOperation finished");
    }

    /**
     * Interrupting the waiting thread makes the sleep throw, but the request started by run keeps
     * going.
     */
    public void waitUntilOperationFinished() throws InterruptedException {
        LOGGER.info("waitUntilOperationFinished");
        while (!finished) {
            Thread.sleep(100);
        }
        LOGGER.info("operation finished");
    }

    public Object getResult() {
        return result;
    }

}

/*
 * Provides the common flow for moving one JobData item of one session. transfer reports RECEIVING,
 * calls the subclass's doTransfer, then reports RECEIVED, each time through the runtime's input
 * service. If any of these steps throws, the item is set to CANCELLED and the exception is passed
 * on. The session ID, data and runtime must be set before transfer, because every status call uses
 * them. interrupt only sets a flag, which doTransfer implementations can check.
 */
package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.InputSessionRuntime;
import de.welreren.spooler.ws.input.JobData;
import de.welreren.spooler.ws.input.JobDataStatus;

import org.apache.commons.logging.Log;

public abstract class AbstractJobDataTransferDriver implements TransferJobDataDriver
{
    protected String sessionID;
    protected JobData data;
    protected InputSessionRuntime runtime;

    protected boolean interrupted = false;

    protected abstract Log log();

    protected abstract void doTransfer() throws Exception;

    public AbstractJobDataTransferDriver()
    {
    }

    public void setJobData(JobData aData)
    {
        data = aData;
    }

    public void setSessionID(String aSessionID)
    {
        sessionID = aSessionID;
    }

    public void setRuntime(InputSessionRuntime aRuntime)
    {
        runtime = aRuntime;
    }

    @Override
    public final void interrupt()
    {
        interrupted = true;
    }

    /**
     * Errors from the status update are swallowed, so the caller of transfer sees the original
     * transfer exception.
     */
    protected final void onTransferFailed(Exception aError)
    {
        try {
            runtime.getInputService().setJobDataStatus(sessionID, data.getName(),
                    JobDataStatus.CANCELLED);
        } catch (Throwable t) {
            // never
        }
    }

    protected void onTransferComplete() throws Exception
    {
        runtime.getInputService().setJobDataStatus(sessionID, data.getName(),
                JobDataStatus.RECEIVED);

        log().debug("received data");
    }

    protected void onTransferStart() throws Exception
    {
        runtime.getInputService().setJobDataStatus(sessionID, data.getName(),
                JobDataStatus.RECEIVING);

        log().debug("receiving data");
    }

    @Override
    public final void transfer() throws Exception
    {
        try {
            onTransferStart();

            doTransfer();

            onTransferComplete();
        } catch (Exception e) {
            onTransferFailed(e);

            // The exception is rethrown after cancelling, so the caller, for example
            // TransferJobDataWorker.run, still sees the failure.
            throw e; // rethrow
        }
    }

}

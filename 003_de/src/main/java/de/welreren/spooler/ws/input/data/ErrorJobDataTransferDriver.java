/*
 * A driver that fails every time. Start, transfer and completion each throw a RuntimeException
 * that wraps the exception given to the constructor. Because onTransferStart throws first,
 * transfer goes straight to onTransferFailed, which sets the item to CANCELLED, and then rethrows.
 */
package de.welreren.spooler.ws.input.data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorJobDataTransferDriver extends AbstractJobDataTransferDriver
{
    private static Log log = LogFactory.getLog("spooler.ws.input.data-push-driver-error");
    
    @Override
    protected Log log()
    {
        return log;
    }
    
    private final Exception error;
    
    public ErrorJobDataTransferDriver(Exception aError)
    {
        error = aError;
    }
    
    @Override
    protected void doTransfer() throws Exception
    {
        throw new RuntimeException(error);
    }
    
    @Override
    protected void onTransferComplete() throws Exception
    {
        throw new RuntimeException(error);
    }

    @Override
    protected void onTransferStart() throws Exception
    {
        throw new RuntimeException(error);
    }
}

/*
 * Shows a printer info reply as the named printer's display message: the info text plus the
 * milliseconds elapsed since the timestamp echoed in the reply.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.SetPrinterInfo_CMD;

import org.apache.log4j.Logger;

/**
 * 
 * shows the printer info response and its round-trip time as the printer's display message.
 * 
 *
 */
public class SetPrinterInfo_CMD_Processor extends AbstractOMS2OMSCommandProcessor
{
    
    private static final Logger   log = Logger.getLogger("spooler.oms2oms.processor.set-printer-info");
    private final SpoolerInt      spooler;
    
    public SetPrinterInfo_CMD_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }
    
    
    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            OMS2OMSMessage    msg = (OMS2OMSMessage)aMessage;
            SetPrinterInfo_CMD cmd = (SetPrinterInfo_CMD)msg.getObject();
            
            // Elapsed time is the local clock minus the echoed timestamp; e.g. a timestamp 250 ms
            // in the past gives the info text followed by " \n response: 250ms.".
            String message = cmd.getInfo() + " \n response: " + (System.currentTimeMillis() - cmd.getTimestamp()) + "ms.";
            spooler.getPrinterManager().setDisplayMessage(cmd.getPrinterLocator(), message);
        }
        catch (Exception e)
        {
            // Errors are only logged and are not rethrown to the caller.
            log.error("can't process set-printer-info command", e);
        }
    }
}

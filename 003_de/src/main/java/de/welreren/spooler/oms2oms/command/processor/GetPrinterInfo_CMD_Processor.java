/*
 * Answers a remote printer info request by sending a SetPrinterInfo_CMD back to the sender. The
 * reply carries the request's printer locator and timestamp unchanged, plus an info text of
 * "OMS-Spooler: " followed by the spooler version. The echoed timestamp lets
 * SetPrinterInfo_CMD_Processor on the asking side compute the round-trip time.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.GetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.command.SetPrinterInfo_CMD;

import org.apache.log4j.Logger;

/**
 * 
 * answers a printer info request with the spooler version 
 * 
 *
 */
public class GetPrinterInfo_CMD_Processor extends AbstractOMS2OMSCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.oms2oms.processor.get-printer-info");
    private final SpoolerInt spooler;
    
    public GetPrinterInfo_CMD_Processor(SpoolerInt aSpooler)
    {
        super();
        spooler = aSpooler;
    }

    public void processMessage(Object aMessage) throws Exception
    {   
        try
        {
            OMS2OMSMessage msg = (OMS2OMSMessage)aMessage;
            GetPrinterInfo_CMD cmd = (GetPrinterInfo_CMD)msg.getObject();
            SetPrinterInfo_CMD response = new SetPrinterInfo_CMD(cmd.getPrinterLocator(), cmd.getTimestamp(), "OMS-Spooler: " + OMSSpoolerVersion.getVersion());
            spooler.getOMS2OMSService().transferMessage(msg.getSourceDescriptor(), response);
        }
        catch (Exception e)
        {
            // Any Exception is logged and swallowed, so a failed reply is not retried here.
            log.error("can't process get-printer-info command", e);
        }
    }
    
}

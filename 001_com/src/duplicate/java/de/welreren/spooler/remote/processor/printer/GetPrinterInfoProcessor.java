/*
 * Answers a printer-info request in two steps: it first sends an "accepted" reply through the
 * service, then returns the actual info message. It looks up the printer by locator id and
 * branches on its driver descriptor type. LPR, Konica Minolta and RAW descriptors give a host,
 * port, queue and PJL flag for a status daemon lookup. An IPP descriptor gets its attributes from
 * a freshly built IPP driver instead. The returned message always carries an "info" field, empty
 * when nothing was found.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.printerstatus.PrtConfig;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.HashMap;

/**
 * Processor for the printerInfo message. Returns detailed information about a printer.
 */

public class GetPrinterInfoProcessor extends RemoteSessionMessageProcessor
{

    @Override
    public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
    {
        Long locatorId = aMessage.getLongMandatory("printerLocator");

        // Immediately reply that the request was accepted.
        // The actual info message is returned afterwards.
        aService.reply(new RemoteMessage().with("action", "accepted").withType("printerInfo").with("printerLocator", locatorId));

        // Stays null when the locator is unknown, no branch matches, host or port is missing, or
        // the daemon returns no config; the return line turns that null into "".
        String printerInfo = null;
        SpoolerInt spooler = Spooler.getSpoolerInstance();
        PrinterDescriptor printerDescriptor = spooler.getPrinterManager().findPrinterDescriptorByLocator(new PrinterLocator(locatorId));
        if (printerDescriptor != null)
        {
            AbstractPrinterDriverDescriptor driverDescriptor = printerDescriptor.getDriverDescriptor();
            String host = null;
            // The RAW branch sets no queue, so RAW printers are looked up with this default queue.
            String queue = "OMS";
            String port = null;
            boolean pjl = false;

            // Only the first matching instanceof branch runs. The Konica Minolta branch leaves pjl
            // false.
            if (driverDescriptor instanceof LPRPrinterDriverDescriptor)
            {
                LPRPrinterDriverDescriptor d = (LPRPrinterDriverDescriptor)driverDescriptor;
                host = d.getHostName();
                port = d.getPort();
                queue = d.getQueue();
                pjl = d.isPjlCompatible();
            }
            else if (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor)
            {
                KonicaMinoltaPrinterDriverDescriptor d = (KonicaMinoltaPrinterDriverDescriptor)driverDescriptor;
                host = d.getHostName();
                port = d.getPort();
                queue = d.getQueue();
            }
            else if (driverDescriptor instanceof RAWPrinterDriverDescriptor)
            {
                RAWPrinterDriverDescriptor d = (RAWPrinterDriverDescriptor)driverDescriptor;
                host = d.getHostName();
                port = d.getPort();
                pjl = d.isPjlCompatible();
            }
            else if (driverDescriptor instanceof IPPPrinterDriverDescriptor)
            {
                // Built with an empty map and the spooler's IPP state service just to read the
                // attributes. Host and port stay null here.
                printerInfo = new IPPPrinterDriver(printerDescriptor, new HashMap<>(), spooler.getIPPPrinterStateService()).getPrinterAttributes();
            }

            // The IPP exclusion keeps the attributes read above from being replaced. Both host and
            // port are needed for the status daemon lookup.
            if (host != null && port != null && !(driverDescriptor instanceof IPPPrinterDriverDescriptor))
            {
                PrtConfig prtConfig = spooler.getPrinterStatusDaemon().getPrinterConfig(host, queue, port, true, pjl);
                if (prtConfig != null)
                {
                    printerInfo = prtConfig.toString();
                }
            }
        }

        return new RemoteMessage().withType("printerInfo").with("printerLocator", locatorId).with("info", printerInfo != null ? printerInfo : "");
    }
}

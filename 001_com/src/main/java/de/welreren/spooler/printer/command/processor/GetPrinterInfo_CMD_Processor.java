/*
 * Answers a printer-info request with a text description of the printer and sends it back as a
 * SetPrinterInfo_CMD. It looks up the descriptor and then chooses a source by driver type. IPP
 * printers are asked for their attributes through a newly built IPPPrinterDriver. LPR,
 * KonicaMinolta and RAW printers supply the host, port and queue for a query through the spooler's
 * printer status daemon. No reply is sent at all if the printer is gone, the driver type is
 * unknown, the host or port is null, or the query returns null.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.printerstatus.PrtConfig;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.queue.command.GetPrinterInfo_CMD;
import de.welreren.spooler.printer.queue.command.SetPrinterInfo_CMD;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.util.HashMap;

public class GetPrinterInfo_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetPrinterInfo_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        GetPrinterInfo_CMD theCommand = (GetPrinterInfo_CMD) theJob;

        // Null means there is no answer; only a non-null value leads to a reply.
        String theInfo = null;

        //
        // get the printer descriptor from the printer manager
        //
        PrinterDescriptor thePrinter = getConnection().getSpooler().getPrinterManager()
                .findPrinterDescriptorByLocator(theCommand.getPrinterLocator());

        //
        // as long as the printer exists (it may have been deleted in the meantime)
        //
        if (thePrinter != null) {
            AbstractPrinterDriverDescriptor theDriver = thePrinter.getDriverDescriptor();
            String theHostname = null;
            // RAW drivers set no queue, so their daemon query uses this default. The LPR and
            // KonicaMinolta branches overwrite it with the descriptor's queue, which may be null.
            String theQueue = "OMS";
            String thePort = null;
            // Only the LPR and RAW branches copy the PJL flag, so KonicaMinolta queries always run
            // with false.
            boolean isPJLCompatible = false;

            if (theDriver instanceof LPRPrinterDriverDescriptor) {
                LPRPrinterDriverDescriptor theLPRDriver = (LPRPrinterDriverDescriptor) theDriver;
                theHostname = theLPRDriver.getHostName();
                thePort = theLPRDriver.getPort();
                theQueue = theLPRDriver.getQueue();
                isPJLCompatible = theLPRDriver.isPjlCompatible();
            } else if (theDriver instanceof KonicaMinoltaPrinterDriverDescriptor) {
                KonicaMinoltaPrinterDriverDescriptor theKMDriver = (KonicaMinoltaPrinterDriverDescriptor) theDriver;
                theHostname = theKMDriver.getHostName();
                thePort = theKMDriver.getPort();
                theQueue = theKMDriver.getQueue();
            } else if (theDriver instanceof RAWPrinterDriverDescriptor) {
                RAWPrinterDriverDescriptor theRAWDriver = (RAWPrinterDriverDescriptor) theDriver;
                theHostname = theRAWDriver.getHostName();
                thePort = theRAWDriver.getPort();
                isPJLCompatible = theRAWDriver.isPjlCompatible();
            } else if (theDriver instanceof IPPPrinterDriverDescriptor) {
                // A new driver is built for each request with an empty map. IPP is excluded from
                // the daemon query further down, so these attributes are the only info sent for an
                // IPP printer.
                IPPPrinterDriver ippdriv =
                        new IPPPrinterDriver(thePrinter, new HashMap<>(), getConnection().getSpooler());
                theInfo = ippdriv.getPrinterAttributes();
            }

            //
            // only if all parameters are set, continue with this printer
            //
            if (theHostname != null && thePort != null && !(theDriver instanceof IPPPrinterDriverDescriptor)) {
                //
                // get service and ask for info
                //
                PrtConfig thePrtConfig = getConnection().getSpooler().getPrinterStatusDaemon().getPrinterConfig(theHostname,
                        theQueue, thePort, true, isPJLCompatible);
                // A null config leaves theInfo null, so the client gets no reply.
                if (thePrtConfig != null) {
                    theInfo = thePrtConfig.toString();
                }
            }
        }

        // For example, an LPR printer with its host set but its port null skips the daemon query,
        // and nothing is sent back.
        if (theInfo != null) {
            //
            // send the result back
            //
            getConnection().sendMessage(new SetPrinterInfo_CMD(theCommand.getPrinterLocator(), theInfo));
        }

    }
}

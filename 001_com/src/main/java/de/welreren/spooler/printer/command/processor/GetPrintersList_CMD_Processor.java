package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.GetPrintersList_CMD;
import de.welreren.spooler.printer.command.SetPrintersList_CMD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetPrintersList_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetPrintersList_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        GetPrintersList_CMD theCommand = (GetPrintersList_CMD) theJob;
        PrinterManager thePrinterManager = getConnection().getSpooler().getPrinterManager();

        //
        // The printer list can be large, so it is sent in chunks between a start and a stop message.
        //
        Collection thePrinters = thePrinterManager.enumerate();

        //
        // starting with message start
        //
        getConnection().sendMessage(new SetPrintersList_CMD(Collections.EMPTY_LIST, "start"), false);

        List theTransmissionList;
        for (Iterator it = thePrinters.iterator(); it.hasNext();) {
            //
            // we hold the transmission list below this size
            //
            int theTransmissionListSize = 50;

            theTransmissionList = new ArrayList();
            // The inner loop advances the shared iterator, so the outer loop ends once the last
            // chunk has drained it.
            while (theTransmissionList.size() < theTransmissionListSize && it.hasNext()) {
                theTransmissionList.add(it.next());
            }

            //
            // and transmit this list
            //
            getConnection().sendMessage(new SetPrintersList_CMD(theTransmissionList, "add"), false);
        }

        //
        // finally mark the list as complete
        //
        getConnection().sendMessage(new SetPrintersList_CMD(Collections.EMPTY_LIST, "stop"), false);

    }
}

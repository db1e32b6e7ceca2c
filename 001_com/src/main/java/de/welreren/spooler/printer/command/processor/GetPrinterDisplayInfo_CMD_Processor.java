/*
 * Handles a display-info request in two steps. It first passes null to setDisplayMessage, which
 * clears the printer's stored server message, and then has the connection refresh the display info
 * for the same command. Every request therefore clears the message, and a later request finds none
 * unless one has been set again in between.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.GetPrinterDisplayInfo_CMD;

public class GetPrinterDisplayInfo_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetPrinterDisplayInfo_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        GetPrinterDisplayInfo_CMD theCommand = (GetPrinterDisplayInfo_CMD) theJob;

        //
        // first set the server message to null
        //
        getConnection().getSpooler().getPrinterManager().setDisplayMessage(theCommand.getPrinterLocator(), null);

        //
        // then refresh the display info for this printer
        //
        getConnection().refreshPrinterDisplayInfo(theCommand);
    }
}

/*
 * Sets or clears the redirected flag of the command's printer through the two-argument
 * setRedirected, without an EventCause. Any failure propagates unhandled and nothing is sent back
 * to the client.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;

public class SetPrinterRedirected_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public SetPrinterRedirected_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        SetPrinterRedirected_CMD theCommand = (SetPrinterRedirected_CMD) theJob;

        getConnection().getSpooler().getPrinterManager().setRedirected(theCommand.getPrinterLocator(),
                theCommand.isRedirected());
    }
}

/*
 * Applies the command's paused flag to its printer through the two-argument setPaused, so no
 * EventCause is passed. Exceptions are not caught and no reply goes back to the client.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;

public class SetPrinterPaused_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public SetPrinterPaused_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        SetPrinterPaused_CMD theCommand = (SetPrinterPaused_CMD) theJob;

        getConnection().getSpooler().getPrinterManager().setPaused(theCommand.getPrinterLocator(),
                theCommand.isPaused());
    }
}

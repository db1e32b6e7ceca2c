/*
 * Forwards the command's descriptor to updatePrinter. Any Exception, including a
 * ClassCastException from the cast inside the try, is reported to the client as a message prefixed
 * "can't update printer: " with no error key. Errors still propagate.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.UpdatePrinter_CMD;

public class UpdatePrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public UpdatePrinter_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        try {
            UpdatePrinter_CMD theCommand = (UpdatePrinter_CMD) theJob;

            getConnection().getSpooler().getPrinterManager().updatePrinter(theCommand.getPrinterDescriptor());
        } catch (Exception e) {
            getConnection().sendMessage(new ShowErrorMessage_CMD("can't update printer: " + e.getMessage()));
        }
    }
}

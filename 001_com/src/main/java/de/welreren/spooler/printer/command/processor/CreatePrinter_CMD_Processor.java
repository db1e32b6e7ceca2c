/*
 * Handles a create-printer command by passing its descriptor to the printer manager. Any failure
 * is reported back to the same client connection as an error message and is not rethrown.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.exception.PrinterNameInUseException;

public class CreatePrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public CreatePrinter_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        try {
            getConnection().getSpooler().getPrinterManager()
                    .createPrinter(((CreatePrinter_CMD) theJob).getPrinterDescriptor());
        } catch (PrinterNameInUseException e) {
            // A name clash gets its own error key and puts the clashing printer name into the
            // text, so the client can tell it apart from other failures.
            getConnection().sendMessage(new ShowErrorMessage_CMD("can't create printer[" + e.getPrinterName() + "]: "
                    + e.getMessage()).setErrorKey("PRINTER_NAME_ALREADY_IN_USE"));
        } catch (Throwable t) {
            getConnection().sendMessage(new ShowErrorMessage_CMD("can't create printer: " + t.getMessage()));
        }
    }
}

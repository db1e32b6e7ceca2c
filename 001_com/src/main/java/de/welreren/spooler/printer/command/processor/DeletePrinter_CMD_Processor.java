/*
 * Deletes the single printer named by the command's locator. Failures go back to the client as
 * keyed error messages and are not thrown.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.exception.NonEmptyQueueDeleteException;

public class DeletePrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public DeletePrinter_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        try {
            getConnection().getSpooler().getPrinterManager()
                    .deletePrinter(((DeletePrinter_CMD) theJob).getPrinterLocator());
        } catch (NonEmptyQueueDeleteException e) {
            getConnection().sendMessage(new ShowErrorMessage_CMD(e.getPrinterName())
                    .setErrorKey("PRINTER_DELETE_QUEUE_NOT_EMPTY"));
        } catch (Exception e) {
            getConnection().sendMessage(new ShowErrorMessage_CMD(e.getMessage()).setErrorKey("PRINTER_DELETE_ERROR"));
        }
    }
}

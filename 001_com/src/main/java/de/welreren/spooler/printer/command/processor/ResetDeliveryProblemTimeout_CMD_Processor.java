/*
 * Asks the printer manager to reset the delivery-problem timeout of the command's printer. The
 * interface method declares no checked exception, and this processor adds no error handling and
 * sends no reply.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.ResetDeliveryProblemTimeout_CMD;

public class ResetDeliveryProblemTimeout_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public ResetDeliveryProblemTimeout_CMD_Processor(Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(Object theJob) throws Exception {
        ResetDeliveryProblemTimeout_CMD theCommand = (ResetDeliveryProblemTimeout_CMD) theJob;

        getConnection().getSpooler().getPrinterManager().resetDeliveryProblemTimeout(theCommand.getPrinterLocator());
    }
}

/*
 * Passes the command's printer descriptor to the printer manager for an update. Any failure
 * becomes an error message for the client instead of an exception.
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
	public void processMessage(Object aMessage) throws Exception {
		try {
			UpdatePrinter_CMD cmd = (UpdatePrinter_CMD) aMessage;
			getConnection().getSpooler().getPrinterManager().updatePrinter(cmd.getPrinterDescriptor());
		} catch (Exception e) {
			getConnection().sendMessage(new ShowErrorMessage_CMD("can't update printer: "+e.getMessage()));
		}
	}

}

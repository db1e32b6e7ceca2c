/*
 * Rejects a request to delete all printers by sending an error message back over the connection;
 * no printer is touched.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;

public class DeleteAllPrinters_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public DeleteAllPrinters_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		// The message content is never read, so any message object yields the same tagged error.
		getConnection().sendMessage(new ShowErrorMessage_CMD("can't delete printers").setErrorKey("FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT"));
	}

}

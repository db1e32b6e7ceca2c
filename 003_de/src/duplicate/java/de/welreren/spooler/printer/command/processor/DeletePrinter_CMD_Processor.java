/*
 * Rejects a single-printer deletion request by replying with an error tagged as disabled
 * functionality.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;

public class DeletePrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public DeletePrinter_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		// The message is not inspected, and the reply does not name the requested printer.
		getConnection().sendMessage(new ShowErrorMessage_CMD("can't delete printer").setErrorKey("FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT"));
	}

}

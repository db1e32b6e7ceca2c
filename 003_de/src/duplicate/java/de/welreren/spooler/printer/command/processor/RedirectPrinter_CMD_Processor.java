/*
 * Applies a printer redirection command by passing its source and target locators to the spooler's
 * printer manager; nothing is sent back.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;

public class RedirectPrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {
	
	public RedirectPrinter_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		RedirectPrinter_CMD cmd = (RedirectPrinter_CMD) aMessage;
		// The from locator is passed before the to locator, and any exception from the manager
		// propagates.
		getConnection().getSpooler().getPrinterManager().redirectPrinter(cmd.getRedirectFrom(), cmd.getRedirectTo());
	}

}

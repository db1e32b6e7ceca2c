/*
 * Sets or clears the redirected state of the printer addressed by the command by handing its
 * locator and flag to the printer manager.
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
	public void processMessage(Object aMessage) throws Exception {
		SetPrinterRedirected_CMD cmd = (SetPrinterRedirected_CMD) aMessage;
		// Unlike the redirect command, only a flag is passed here with no target locator, and
		// nothing is sent back.
		getConnection().getSpooler().getPrinterManager().setRedirected(cmd.getPrinterLocator(), cmd.isRedirected());
	}

}

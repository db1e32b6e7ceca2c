/*
 * Pauses or unpauses the printer addressed by the command by passing the locator and the command's
 * paused flag to the printer manager.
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
	public void processMessage(Object aMessage) throws Exception {
		SetPrinterPaused_CMD cmd = (SetPrinterPaused_CMD) aMessage;
		// No reply is sent, and any exception from the manager propagates to the caller.
		getConnection().getSpooler().getPrinterManager().setPaused(cmd.getPrinterLocator(), cmd.isPaused());
	}

}

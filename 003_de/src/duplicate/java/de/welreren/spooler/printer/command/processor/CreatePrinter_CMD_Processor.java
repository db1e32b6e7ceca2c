/*
 * Answers a printer-creation command by sending an error back over the same connection; no printer
 * is created.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;

public class CreatePrinter_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public CreatePrinter_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		// The message must be a CreatePrinter_CMD, because the printer name in the error text is
		// read from its descriptor. The error is tagged with the disabled-functionality key.
		getConnection().sendMessage(new ShowErrorMessage_CMD("can't create printer ["+((CreatePrinter_CMD)aMessage).getPrinterDescriptor().getName()+"]").setErrorKey("FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT"));
	}

}

/*
 * Handles a request for a printer's display information in two steps: it clears that printer's
 * stored display message, then refreshes the display information over the connection.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.GetPrinterDisplayInfo_CMD;

public class GetPrinterDisplayInfo_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public GetPrinterDisplayInfo_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		GetPrinterDisplayInfo_CMD cmd = (GetPrinterDisplayInfo_CMD) aMessage;
		// Clearing comes first, so the refresh that follows runs after this locator's message has
		// been set to null.
		getConnection().getSpooler().getPrinterManager().setDisplayMessage(cmd.getPrinterLocator(), null);
		getConnection().refreshPrinterDisplayInfo(cmd);
	}

}

/*
 * Resets the delivery problem timeout of the printer identified by the command's locator, through
 * the spooler's printer manager, and sends no reply.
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
	public void processMessage(Object aMessage) throws Exception {
		// A message of another type fails the cast with a ClassCastException, which propagates out
		// of processMessage.
		getConnection().getSpooler().getPrinterManager().resetDeliveryProblemTimeout(
				((ResetDeliveryProblemTimeout_CMD) aMessage).getPrinterLocator());
	}

}

/*
 * Answers a request for the next filter ID: the incoming message is ignored, the spooler's system
 * service supplies the next ID, and that ID goes back on the same connection in a
 * SetNextFilterID_CMD.
 */
package de.welreren.spooler.filter.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.filter.command.SetNextFilterID_CMD;

import java.io.Serializable;

public class GetNextFilterID_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public GetNextFilterID_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		Serializable id = this.getConnection().getSpooler().getSystemService().getNext();
		this.getConnection().sendMessage(new SetNextFilterID_CMD(id));
	}

}

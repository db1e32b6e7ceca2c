/*
 * Handles a next-filter-ID request: the incoming message is ignored, a new ID is taken from the
 * spooler's system service and sent back on the same connection inside a SetNextFilterID_CMD.
 */
package de.welreren.spooler.filter.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.filter.command.SetNextFilterID_CMD;

import java.io.Serializable;

public class GetNextFilterID_CMD_Processor extends AbstractSpoolerCommandProcessor {

    public GetNextFilterID_CMD_Processor(final Connection aConnection) {
        super(aConnection);
    }

    @Override
    public void processMessage(final Object aMessage) throws Exception {
        final Serializable nextId = getConnection().getSpooler().getSystemService().getNext();
        getConnection().sendMessage(new SetNextFilterID_CMD(nextId));
    }
}

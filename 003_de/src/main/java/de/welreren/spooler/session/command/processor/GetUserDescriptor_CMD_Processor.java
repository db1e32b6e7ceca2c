/*
 * Answers a request for the connection's user descriptor by sending it back wrapped in
 * SetUserDescriptor_CMD; the incoming message's content is not read.
 */
package de.welreren.spooler.session.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.session.command.SetUserDescriptor_CMD;
import de.welreren.user.UserDescriptor;

public class GetUserDescriptor_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public GetUserDescriptor_CMD_Processor( Connection aConnection )
	{
		super( aConnection );
	}

	@Override
	public void processMessage( Object aMessage ) throws Exception
	{
		Connection con = getConnection();
		
		// No null check: whatever the connection returns, null included, is passed to the reply.
		UserDescriptor descriptor = con.getUserDescriptor();
		con.sendMessage( new SetUserDescriptor_CMD(descriptor) );
	}
}

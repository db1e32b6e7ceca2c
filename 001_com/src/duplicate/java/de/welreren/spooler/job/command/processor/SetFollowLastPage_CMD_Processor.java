/*
 * Passes the follow-last-page flag of a SetFollowLastPage_CMD on to the connection's job table.
 * The message is cast without a type check, so any other type throws ClassCastException.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.SetFollowLastPage_CMD;

public class SetFollowLastPage_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    public SetFollowLastPage_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    public void processMessage(Object aMessage) throws Exception
    {
        SetFollowLastPage_CMD cmd = (SetFollowLastPage_CMD)aMessage;
        getConnection().setJobTableFollowLastPage(cmd.isFollowLastPage());
    }
}

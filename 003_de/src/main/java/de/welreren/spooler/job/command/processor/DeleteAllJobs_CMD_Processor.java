/*
 * Handles a delete-all request by clearing the job scope of the connection that sent it; the
 * message's content is not read and no reply is sent.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;

/**
 * a processor for DeleteAllJobs_CMD command.
 *
 */
public class DeleteAllJobs_CMD_Processor
    extends AbstractSpoolerCommandProcessor
{

    public DeleteAllJobs_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception
    {
        getConnection().clearJobScope();
    }
}

/*
 * Removes each job named in a DeleteJobs_CMD through the spooler's job handler. A locator whose
 * removal throws is logged and skipped, so the others are still removed. Nothing is sent back to
 * the client.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.DeleteJobs_CMD;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * a processor for DeleteJobs_CMD command.
 *
 */
public class DeleteJobs_CMD_Processor
    extends AbstractSpoolerCommandProcessor
{

    private static final Logger log = Logger.getLogger("spooler.processor.delete-job");

    public DeleteJobs_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception
    {
        DeleteJobs_CMD cmd = (DeleteJobs_CMD) aMessage;
    	
        JobHandlerInt jh = getConnection().getSpooler().getJobHandler();
        for (Iterator it = cmd.getLocators().iterator(); it.hasNext();)
        {
            JobLocator locator = (JobLocator) it.next();
            try
            {
                // Jobs are removed one at a time in the command's locator order, and jobs removed
                // before a failure stay removed.
                jh.removeJob(locator);
            }
            catch (Exception e)
            {
                log.error("can't delete job: " + locator);
            }
        }

    }

}

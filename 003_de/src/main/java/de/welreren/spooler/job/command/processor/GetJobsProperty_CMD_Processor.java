/*
 * Answers a GetJobsProperty_CMD with one SetJobProperty_CMD per named job. Each reply carries the
 * locator, a copy of the job's variables and a job-history URL built for the requesting user.
 * Locators are handled in order and independently: an unknown job sends nothing, and an error for
 * one job is logged without affecting the others.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.GetJobsProperty_CMD;
import de.welreren.spooler.job.command.JobProperty;
import de.welreren.spooler.job.command.SetJobProperty_CMD;
import de.welreren.user.UserDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * a command-processor, which get the variables for the requested jobs.
 *
 */
public class GetJobsProperty_CMD_Processor
    extends AbstractSpoolerCommandProcessor
{

    private static final Logger log = Logger.getLogger("spooler.processor.get-jobs-property");

    public GetJobsProperty_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception
    {
        GetJobsProperty_CMD cmd = (GetJobsProperty_CMD) aMessage;

        for (Iterator it = cmd.getLocators().iterator(); it.hasNext();)
        {
            JobLocator locator = (JobLocator) it.next();
            sendJobProperty(locator, cmd.isCompressed(), cmd.getDialogID());
        }

    }

    private void sendJobProperty(JobLocator aLocator, boolean aCompressed, String aDialogID)
    {
        try
        {
            SpoolJob job = JobHandlerUtil.getJob(aLocator);

            if (job != null)
            {
                JobProperty p = new JobProperty();
                p.setLocator(aLocator);
                // The variables are copied into a new map and set only when there is at least one,
                // so an empty set leaves the property's variables unset.
                Map vars = new HashMap<>(job.getAllVariables());
                if (!vars.isEmpty()) p.setVariables(vars);
                
                UserDescriptor descriptor = getConnection().getUserDescriptor();
                
                // The command's compressed flag decides which kind of history URL the HTTP service
                // builds.
                p.setJobHistoryURL(getConnection().getSpooler().getHTTPService().getJobHistoryURL(aLocator, aCompressed, descriptor));
                
                getConnection().sendMessage(new SetJobProperty_CMD(p, aDialogID));
            }
               
        }
        catch (Throwable t)
        {
            log.error(t.getMessage(), t);
        }
    }

}

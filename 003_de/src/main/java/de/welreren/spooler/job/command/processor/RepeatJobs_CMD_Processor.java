/*
 * Repeats the jobs named in a command through the spooler's job handler, after dropping sub-job
 * locators whose info-job is also listed. A command without variables uses the page-range form of
 * the repeat, and otherwise the variables are passed on. A failure on one locator is logged and
 * the rest are still repeated.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.RepeatJobs_CMD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RepeatJobs_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.processor.repeat-job");

    public RepeatJobs_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }


    /**
     * extracts the job-ids of the info-job locators
     *
     * @param aLocators
     * @return info-job ids
     */
    private Set<Long> filterInfoJobs(Collection<JobLocator> aLocators)
    {
        // Only IDs are kept, so duplicate info-job locators collapse to one entry.
        Set<Long> set = new HashSet<Long>();
        for (JobLocator next : aLocators)
        {
            if (next.isInfoJobLocator())
            {
                set.add(next.getJobID());
            }
        }
        return set;
    }

    /**
     * removes sub-job with info-job doubles
     *
     * @param aLocators
     * @return locators without sub-jobs whose info-job is contained too
     */
    private List<JobLocator> removeSubJobWithInfoJobDoubles(Collection<JobLocator> aLocators)
    {
        Set<Long> infoJobs = filterInfoJobs(aLocators);

        List<JobLocator> list = new ArrayList<JobLocator>();
        for (JobLocator next : aLocators)
        {
            // A sub-job is dropped when its info-job ID equals the job ID of a listed info-job
            // locator, and the order of the rest is kept. Example: info-job 7, a sub-job under 7
            // and a sub-job under 8 leave info-job 7 and the sub-job under 8.
            if (!next.isInfoJobLocator() && infoJobs.contains(next.getInfoJobID()))
            {
                log.warn("skipp sub-job double: " + next.toString());
                continue;
            }
            list.add(next);
        }

        return list;
    }


    /**
     * repeats the jobs; without variables the page range is used
     */
    public void processMessage(Object aMessage) throws Exception
    {
        RepeatJobs_CMD cmd = (RepeatJobs_CMD) aMessage;
        // An empty variable map selects the page-range call; any variable selects the variable
        // call, which ignores the page range.
        boolean legacyCall = cmd.getVariables().isEmpty();
        JobHandlerInt jh = getConnection().getSpooler().getJobHandler();
        for (Iterator iterator = removeSubJobWithInfoJobDoubles(cmd.getLocators()).iterator(); iterator.hasNext();)
        {
            JobLocator locator = (JobLocator) iterator.next();
            try
            {
                if (legacyCall)
                {
                    jh.repeatJob(locator, cmd.getPrinterID(), cmd.getPageFrom(), cmd.getPageTo(), cmd.isPrinterFixed());
                }
                else
                {
                    jh.repeatJob(locator, cmd.getPrinterID(), cmd.isPrinterFixed(), cmd.getVariables());
                }
            }
            catch (Exception e)
            {
                log.error("can't repeat job: " + locator, e);
            }
        }
    }
}

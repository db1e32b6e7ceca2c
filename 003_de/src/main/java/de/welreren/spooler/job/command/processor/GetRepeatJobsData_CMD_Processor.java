/*
 * Answers a request for repeat data by reading variables of one job and sending them back in a
 * reply that carries all requested locators and the dialog ID.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.GetRepeatJobsData_CMD;
import de.welreren.spooler.job.command.SetRepeatJobsData_CMD;

import java.util.List;

public class GetRepeatJobsData_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    public GetRepeatJobsData_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    /**
     * answers with the repeat data of the first job of the given locators
     */
    public void processMessage(Object aMessage) throws Exception
    {
        GetRepeatJobsData_CMD cmd = (GetRepeatJobsData_CMD) aMessage;
        List locators = cmd.getLocators();
        // An empty locator list or a job that cannot be found yields no reply at all.
        if (!locators.isEmpty())
        {
            SpoolJob job = JobHandlerUtil.getJob((JobLocator) locators.iterator().next());
            if (job != null)
            {
                // The reply carries the full locator list, so values read from the first job are
                // sent for every listed locator.
                SetRepeatJobsData_CMD msg = new SetRepeatJobsData_CMD(locators, cmd.getDialogID());
                msg.setDataType(job.getVar("DATATYPE"));
                // The local queue wins over the job printer; JOBPRINTER is read only when
                // LOCALQUEUE is null.
                msg.setJobPrinter(job.getVar("LOCALQUEUE") != null ? job.getVar("LOCALQUEUE") : job.getVar("JOBPRINTER"));
                msg.setJobState(job.getState());
                msg.setPagesNumber(job.getVar("NUMBERPAGES"));
                getConnection().sendMessage(msg);
            }
        }
    }
}

/*
 * Sets or clears the OMS:MARKER variable on each job of a command and records the change in each
 * job's history. The value is resolved once before the loop, and each job is handled on its own,
 * so a failure is logged and the remaining jobs are still processed.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.SetJobsMarkerVariable_CMD;

import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SetJobsMarkerVariable_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.processor.abort-job");


    public SetJobsMarkerVariable_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    /**
     *
     * @param aString
     *
     * @return trimmed upper case string
     */
    private String trimAndToUpperCase(String aString)
    {
        // Locale.ENGLISH keeps the case change independent of the default locale; for example "
        // done " becomes "DONE", and null stays null.
        return aString == null ? null : aString.trim().toUpperCase(Locale.ENGLISH);
    }

    public void processMessage(Object aMessage) throws Exception
    {
        SetJobsMarkerVariable_CMD cmd = (SetJobsMarkerVariable_CMD) aMessage;
        JobHandlerInt jh = getConnection().getSpooler().getJobHandler();

        String name = "OMS:MARKER";
        String value = null;
        // DEFAULT_VALUE takes the configured marker from spooler.job-marker-value, falling back to
        // MARKED; RESET_VALUE clears the marker with null; a null command value also ends as null.
        if (SetJobsMarkerVariable_CMD.DEFAULT_VALUE.equals(cmd.getValue()))
        {
            getConnection().getSpooler().getConfig();
            value = Config.getProperty("spooler.job-marker-value", "MARKED");
        }
        else if (SetJobsMarkerVariable_CMD.RESET_VALUE.equals(cmd.getValue()))
        {
            value = null;
        }
        else
        {
            value = trimAndToUpperCase(cmd.getValue());
        }

        String historyMessage = name + " -> ";
        if (value == null)
        {
            historyMessage += "[NULL]";
        }
        else
        {
            historyMessage += value;
        }

        for (Iterator<JobLocator> it = cmd.getLocators().iterator(); it.hasNext();)
        {
            JobLocator next = it.next();
            try
            {
                jh.setJobVariable(next, name, value);
                // The history entry is added only after the variable was set, for example
                // "OMS:MARKER -> DONE" or "OMS:MARKER -> [NULL]".
                jh.addJobHistoryMessage(next, historyMessage);
            }
            catch (Exception e)
            {
                log.error("can't set job-marker-variable job: " + next, e);
            }
        }
    }
}

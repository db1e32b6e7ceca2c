/*
 * Sets or clears the OMS:MARKER job variable on every job in a SetJobsMarkerVariable_CMD and adds
 * a history entry with the new value to each. The command value chooses the result: the configured
 * default marker, null on reset, or the given text trimmed and upper-cased.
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
    
    private String trimAndToUpperCase(String aString)
    {
        // Uses the English locale so the result does not depend on the server's default locale;
        // e.g. " done " becomes "DONE".
        return aString == null ? null : aString.trim().toUpperCase(Locale.ENGLISH);
    }
    
    public void processMessage(Object aMessage) throws Exception
    {
        SetJobsMarkerVariable_CMD cmd = (SetJobsMarkerVariable_CMD)aMessage;

        JobHandlerInt jh = getConnection().getSpooler().getJobHandler();
        String name = "OMS:MARKER";
        
        String value;
        if(SetJobsMarkerVariable_CMD.DEFAULT_VALUE.equals(cmd.getValue()))
        {
            getConnection().getSpooler().getConfig();
            // Falls back to MARKED when the property is not set.
            value = Config.getProperty("spooler.job-marker-value", "MARKED");
        }
        else if(SetJobsMarkerVariable_CMD.RESET_VALUE.equals(cmd.getValue())) 
        {
            value = null;   
        } 
        else 
        {
            value = trimAndToUpperCase(cmd.getValue());            
        }
        
        // Built once and shared by all jobs; e.g. a reset gives "OMS:MARKER -> [NULL]".
        String historyMessage = name + " -> ";
        if(value == null)
        {
            historyMessage += "[NULL]";
        }
        else
        {
            historyMessage += value;
        }
        
        Iterator<JobLocator> it = cmd.getLocators().iterator();
        while(it.hasNext())
        {
            JobLocator next = it.next();
            // Errors are logged per job, so one failing locator does not stop the rest; if setting
            // the variable fails, that job gets no history entry.
            try
            {
                jh.setJobVariable(next, name, value);
                jh.addJobHistoryMessage(next, historyMessage);
            }
            catch(Exception e)
            {
                log.error("can't set job-marker-variable job: " + next, e);
            }
        }
    }
}

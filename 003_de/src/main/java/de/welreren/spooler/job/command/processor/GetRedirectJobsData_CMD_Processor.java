/*
 * Answers a GetRedirectJobsData_CMD with one SetRedirectJobsData_CMD. It lists all requested
 * locators but takes the data type, printer, state and page count from the first job alone. An
 * empty locator list or an unknown first job gets no reply.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.GetRedirectJobsData_CMD;
import de.welreren.spooler.job.command.SetRedirectJobsData_CMD;

import java.util.List;

/**
 * a processor for GetRedirectJobsData_CMD command.
 *
 */
public class GetRedirectJobsData_CMD_Processor
    extends AbstractSpoolerCommandProcessor
{
    public GetRedirectJobsData_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception
    {
        GetRedirectJobsData_CMD cmd = (GetRedirectJobsData_CMD) aMessage;
    	
        List locators = cmd.getLocators();       
        if (!locators.isEmpty()){
            SpoolJob job = JobHandlerUtil.getJob((JobLocator)locators.iterator().next());           
            if (job!=null){
                SetRedirectJobsData_CMD msg = new SetRedirectJobsData_CMD(locators, cmd.getDialogID());
                
                msg.setDataType(job.getVar("DATATYPE"));
                // The LOCALQUEUE variable wins when it is set; JOBPRINTER is used only when
                // LOCALQUEUE is null.
                msg.setJobPrinter(job.getVar("LOCALQUEUE")!=null ?
            				job.getVar("LOCALQUEUE") : job.getVar("JOBPRINTER"));
                msg.setJobState(job.getState());
                msg.setPagesNumber(job.getVar("NUMBERPAGES"));
                getConnection().sendMessage (msg);
            }
            
        }

    }

}

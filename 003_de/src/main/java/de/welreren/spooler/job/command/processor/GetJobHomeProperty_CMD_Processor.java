/*
 * Answers a GetJobHomeProperty_CMD by looking up the JOB_HOME of every named job and sending the
 * results back in one SetJobHomeProperty_CMD tagged with the request's dialog id. A failed lookup
 * puts an error text in that job's slot instead, so the list keeps one entry per locator in
 * request order. A failure to send is logged, not thrown.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.job.command.GetJobHomeProperty_CMD;
import de.welreren.spooler.job.command.SetJobHomeProperty_CMD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class GetJobHomeProperty_CMD_Processor
    extends AbstractSpoolerCommandProcessor
{

    private static final Logger log =
        Logger.getLogger("spooler.processor.get-jobs-job-home-property");

    public GetJobHomeProperty_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    @Override
    public void processMessage(Object aMessage) throws Exception
    {
        GetJobHomeProperty_CMD cmd = (GetJobHomeProperty_CMD) aMessage;

        // -- public urls/url's properties.
        HTTPService service = getConnection().getSpooler().getHTTPService();
        String protocol = service.getPublicProtocol();
        String host = service.getPublicHost();
        int port = service.getPublicPort();

        List<String> result = new ArrayList<>();
        for (Iterator it = cmd.getLocators().iterator(); it.hasNext();)
        {
            JobLocator locator = (JobLocator) it.next();
            try
            {
                // Entry i of the reply belongs to locator i. For example, three locators with an
                // unknown second job give a home, an error text, then a home.
                result.add(JobHandlerUtil.getJob(locator).getJobHome());
            }
            catch (Exception e)
            {
                result.add("ERROR! Can't get JOB_HOME for job-locator " + locator);
            }

        }

        sendJobHomeProperties(result, cmd.isCompressed(), cmd.getDialogID(), protocol, host, port);
    }

    private void sendJobHomeProperties(
        List aResult, boolean aCompressed, String aDialogID, String aProtocol, String aHost, int aPort)
    {
        try
        {
            // Only the result list and the dialog id go into the reply.
            getConnection().sendMessage(new SetJobHomeProperty_CMD(aResult, aDialogID));
        }
        catch (Throwable t)
        {
            log.error(t.getMessage(), t);
        }
    }

}

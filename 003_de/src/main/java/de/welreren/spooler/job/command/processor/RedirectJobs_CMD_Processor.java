/*
 * Redirects each job in a command from one printer to another over a page range via the spooler's
 * printer manager. Each locator is tried on its own with a small retry loop, and a final failure
 * is only logged, so a failed job does not stop the remaining ones.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.RedirectJobs_CMD;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.QueueJobProcessedException;
import de.welreren.spooler.printer.QueueJobScheduledException;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class RedirectJobs_CMD_Processor extends AbstractSpoolerCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.processor.redirect-job");


    public RedirectJobs_CMD_Processor(Connection aConnection)
    {
        super(aConnection);
    }

    /**
     * redirects every job, retrying up to 5 times while the queue job is scheduled or processed
     */
    public void processMessage(Object aMessage) throws Exception
    {
        RedirectJobs_CMD cmd = (RedirectJobs_CMD) aMessage;
        PrinterManager printerManager = getConnection().getSpooler().getPrinterManager();
        Iterator it = cmd.getLocators().iterator();
        while (it.hasNext())
        {
            JobLocator locator = (JobLocator) it.next();
            String message = null;
            // Scheduled or processed queue jobs are retried after 100 ms, and any other error ends
            // the attempts at once. In the worst case a locator costs five attempts and five
            // pauses, about 500 ms, since the pause also follows the fifth attempt.
            for (int i = 0 ; i < 5 ; i++)
            {
                try
                {
                    printerManager.redirectJob(cmd.getPrinterFrom(), cmd.getPrinterTo(), locator, cmd.getFirstPage(), cmd.getLastPage());
                    // Clearing the message on success keeps the message of an earlier retry from
                    // being logged.
                    message = null;
                    break;
                }
                catch (QueueJobScheduledException e)
                {
                    message = e.getMessage();
                    Thread.sleep(100);
                }
                catch (QueueJobProcessedException e)
                {
                    message = e.getMessage();
                    Thread.sleep(100);
                }
                catch (Throwable t)
                {
                    message = t.getMessage();
                    break;
                }
            }
            // A failure whose exception message is null leaves nothing to log.
            if(message != null)
            {
                log.warn(message);
            }
        }
    }
}

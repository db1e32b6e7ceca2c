/*
 * Moves a set of jobs from one printer to another, optionally limited to a page range. The whole
 * command is access-checked once. Then each job is tried in turn, with short retries while the job
 * is scheduled or being processed. Failures are only logged. The reply echoes both printer ids and
 * lists only the jobs that were actually redirected.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;

import de.welreren.spooler.job.command.RedirectJobs_CMD;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.QueueJobProcessedException;
import de.welreren.spooler.printer.QueueJobScheduledException;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/** Processor for the redirectJobs message. */

public class RedirectJobsProcessor extends RemoteSessionMessageProcessor
{
    private static final Logger log = Logger.getLogger("spooler.remote.processor.job.redirect");

    @Override
    public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
    {
        PrinterLocator fromLocator = new PrinterLocator(aMessage.getLongMandatory("fromPrinter"));
        PrinterLocator toLocator = new PrinterLocator(aMessage.getLongMandatory("toPrinter"));
        // -1 is used when a page bound is absent and is passed to the printer manager unchanged.
        int firstPage = aMessage.getInt("firstPage", -1);
        int lastPage = aMessage.getInt("lastPage", -1);
        PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        Collection<JobLocator> jobs = aMessage.getMandatory("jobLocators", Collection.class);
        // Access is checked before any job is touched, so a refusal redirects none.
        checkAccess(aService, new RedirectJobs_CMD(jobs, firstPage, lastPage, fromLocator, toLocator));
        List<JobLocator> redirectedJobs = new ArrayList<JobLocator>();

        for (JobLocator job: jobs)
        {
            String message = null;

            // Up to five attempts while the job is scheduled or being processed.
            for (int i = 0; i < 5; i++)
            {
                try
                {
                    printerManager.redirectJob(fromLocator, toLocator, job, firstPage, lastPage);
                    redirectedJobs.add(job);
                    // Clears any message left from an earlier retry, so a job that succeeds on a
                    // later attempt is not logged as an error.
                    message = null;
                    break;
                }
                catch (QueueJobScheduledException e)
                {
                    message = e.getMessage();
                    // The sleep also runs after the fifth attempt, so a job can cost up to 500 ms.
                    // An InterruptedException thrown from a catch block is not caught by the
                    // sibling Throwable clause, so it ends the whole request.
                    Thread.sleep(100);
                }
                catch (QueueJobProcessedException e)
                {
                    message = e.getMessage();
                    Thread.sleep(100);
                }
                catch (Throwable t)
                {
                    // Any other failure stops retrying this job at once and moves on to the next.
                    message = t.getMessage();
                    break;
                }
            }

            // A job that still failed after its attempts is logged here and left out of the reply.
            if (message != null)
            {
                log.error(message);
            }
        }
        return new RemoteMessage().withType("redirectJobs").with("fromPrinter", fromLocator.getPrinterID()).with("toPrinter", toLocator.getPrinterID())
               .with("jobLocators", redirectedJobs);
    }
}

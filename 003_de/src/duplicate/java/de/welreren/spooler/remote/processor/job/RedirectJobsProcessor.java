/*
 * Moves a batch of spool jobs from one printer to another for a remote session and replies with
 * the jobs that were moved. Both printer IDs and the job-locator collection are mandatory. The
 * page range is optional, and either bound is -1 when it is absent. Access is checked once for the
 * whole batch, and then each job is redirected on its own, so a failure on one job does not stop
 * the others.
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

public class RedirectJobsProcessor extends RemoteSessionMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.processor.job.redirect");
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    PrinterLocator fromLocator = new PrinterLocator(aMessage.getLongMandatory("fromPrinter"));
    PrinterLocator toLocator = new PrinterLocator(aMessage.getLongMandatory("toPrinter"));
    int firstPage = aMessage.getInt("firstPage", -1);
    int lastPage = aMessage.getInt("lastPage", -1);
    PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();

    @SuppressWarnings("unchecked")
    Collection<JobLocator> jobs = aMessage.getMandatory("jobLocators", Collection.class);
    // The access check runs before the loop, so a refused request leaves every job untouched.
    checkAccess(aService, new RedirectJobs_CMD(jobs, firstPage, lastPage, fromLocator, toLocator));
    List<JobLocator> redirectedJobs = new ArrayList<JobLocator>();
    for (JobLocator job : jobs) {
      String message = null;
      // Each job gets up to five attempts. A scheduled- or processed-queue exception waits 100 ms
      // and tries again. Any other throwable ends the attempts for that job at once. A success
      // clears the message and breaks out.
      for (int i = 0; i < 5; ++i) {
        try {
          printerManager.redirectJob(fromLocator, toLocator, job, firstPage, lastPage);
          redirectedJobs.add(job);
          message = null;
        } catch (QueueJobScheduledException | QueueJobProcessedException e) {
          message = e.getMessage();
          // try 5 times to redirect this job
          Thread.sleep(100);
          continue;
        } catch (Throwable t) {
          message = t.getMessage();
        }
        break;
      }
      // The message is non-null only when the last attempt failed. For example, five queue
      // exceptions in a row log the text of the fifth one.
      if (message != null)
        log.error(message);
    }
    // The reply lists only the jobs whose redirect succeeded, in request order, so the caller can
    // compare it with what it sent.
    return (new RemoteMessage()).withType("redirectJobs").with("fromPrinter", fromLocator.getPrinterID()).with("toPrinter", toLocator.getPrinterID()).with("jobLocators", redirectedJobs);
  }
}

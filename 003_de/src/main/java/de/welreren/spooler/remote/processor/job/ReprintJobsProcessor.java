/*
 * Reprints a batch of jobs, optionally on a named printer, and replies with the jobs that were
 * queued again. The printer is resolved and validated before the access check. The batch is then
 * cleaned of sub-jobs whose info job is also in the request, and the remaining jobs are repeated
 * one by one. A failed job is only logged and left out of the reply.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.job.command.RepeatJobs_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReprintJobsProcessor extends RemoteSessionMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.processor.job.reprint");
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    long printerId = aMessage.getLong("printerLocator", -1L);
    int firstPage = aMessage.getInt("firstPage", -1);
    int lastPage = aMessage.getInt("lastPage", -1);
    boolean printerFixed = aMessage.getBooleanMandatory("printerFixed");
    String printerName = null;
    // A missing printer locator (-1) is allowed only when the printer is not fixed, and then the
    // name stays null. A fixed printer without a locator is rejected before anything else runs.
    if (printerId < 0) {
      if (printerFixed)
        throw new IllegalArgumentException("Printer should be specified or printer should not be fixed");
    } else {
      // An unknown printer ID fails here, before the access check or any reprint.
      PrinterDescriptor printerDescriptor = Spooler.getSpoolerInstance().getPrinterManager().findPrinterDescriptorByLocator(new PrinterLocator(printerId));
      if (printerDescriptor == null)
        throw new IllegalArgumentException("Can't find printer with locator [" + printerId + "]");
      printerName = printerDescriptor.getName();
    }
    JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
    @SuppressWarnings("unchecked")
    Collection<JobLocator> jobs = aMessage.getMandatory("jobLocators", Collection.class);
    checkAccess(aService, new RepeatJobs_CMD(jobs, printerName, printerFixed, firstPage, lastPage));
    List<JobLocator> reprintedJobs = new ArrayList<JobLocator>();
    // Iterating the cleaned list keeps a sub-job from being printed a second time when its info
    // job is already being reprinted.
    for (JobLocator job : removeSubJobWithInfoJobDoubles(jobs)) {
      try {
        jobHandler.repeatJob(job, printerName, firstPage, lastPage, printerFixed);
        reprintedJobs.add(job);
      } catch (Throwable t) {
        log.error("can't reprint job: " + job, t);
      }
    }
    // The reply echoes the raw printer ID, which is -1 when none was given, not the resolved name.
    return (new RemoteMessage()).withType("reprintJobs").with("printerLocator", printerId).with("jobLocators", reprintedJobs);
  }
  /**
   * remove all sub-jobs that have infojob-entry in given list of jobs
   * @param aLocators
   * @return
   */
  private List<JobLocator> removeSubJobWithInfoJobDoubles(Collection<JobLocator> aLocators) {
    Set<Long> infoJobs = filterInfoJobs(aLocators);
    List<JobLocator> list = new ArrayList<JobLocator>();
    for (JobLocator next : aLocators) {
      // An info job with job ID 7 in the request causes any non-info locator whose info-job ID is
      // 7 to be skipped with a warning. Everything else keeps its order.
      if (!next.isInfoJobLocator() && infoJobs.contains(next.getInfoJobID()))
        log.warn("sub-job double [" + next.toString() + "] -> skip");
      else
        list.add(next);
    }
    return list;
  }
  /**
   * filter all info-jobs
   * @param aLocators
   * @return set of info-jobs ID (get jobID() from JobLocator)
   */
  private Set<Long> filterInfoJobs(Collection<JobLocator> aLocators) {
    Set<Long> set = new HashSet<Long>();
    for (JobLocator next : aLocators) {
      // The set holds the job IDs of info-job locators, which are matched against the info-job IDs
      // of the sub-jobs.
      if (next.isInfoJobLocator())
        set.add(next.getJobID());
    }
    return set;
  }
}

/*
 * Handles a remote session message that sets or clears a marker job variable on a list of jobs,
 * after an access check against the matching command. The requested marker selects the configured
 * default value, a reset to null, or a trimmed upper-cased custom value. Each job gets the
 * variable plus a history entry, and the reply lists only the jobs that succeeded.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.job.command.SetJobsMarkerVariable_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SetJobsMarkerVariableProcessor extends RemoteSessionMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.processor.job.set-marker-variable");
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    // When "marker" is absent it falls back to RESET_VALUE, so such a message clears the variable.
    String marker = aMessage.getString("marker", SetJobsMarkerVariable_CMD.RESET_VALUE);
    @SuppressWarnings({"unchecked", "rawtypes"})
    Collection<JobLocator> jobs = aMessage.getMandatory("jobLocators", Collection.class);
    // The access check runs before any job variable is changed.
    checkAccess(aService, new SetJobsMarkerVariable_CMD(jobs, marker));
    JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
    String name = "OMS:MARKER";
    String value;
    if (SetJobsMarkerVariable_CMD.DEFAULT_VALUE.equals(marker))
      value = Config.getProperty("spooler.job-marker-value", "MARKED");
    else if (SetJobsMarkerVariable_CMD.RESET_VALUE.equals(marker))
      value = null;
    else
      value = trimAndToUpperCase(marker);
    String historyMessage = name + " -> " + (value == null ? "[NULL]" : value);
    List<JobLocator> processedJobs = new ArrayList<JobLocator>();
    for (JobLocator job : jobs) {
      // A failure on one job is logged and skipped, so the remaining jobs are still processed.
      try {
        jobHandler.setJobVariable(job, name, value);
        jobHandler.addJobHistoryMessage(job, historyMessage);
        processedJobs.add(job);
      } catch (Throwable t) {
        log.error("can't set job-marker-variable job: " + job, t);
      }
    }
    RemoteMessage message = (new RemoteMessage()).withType("setJobsMarker").with("jobLocators", processedJobs);
    // After a reset the reply carries no "marker" entry.
    if (value == null)
      return message;
    return message.with("marker", value);
  }
  private String trimAndToUpperCase(String aString) {
    // For example, " urgent " becomes "URGENT". The English locale keeps case mapping independent
    // of the default locale.
    return aString == null ? null : aString.trim().toUpperCase(Locale.ENGLISH);
  }
}

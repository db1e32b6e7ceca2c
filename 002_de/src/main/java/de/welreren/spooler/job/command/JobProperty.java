package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

import java.io.Serializable;
import java.net.URL;
import java.util.Map;

/**
 * Keeps a job locator and a map with the selected virtual key columns of the job
 *
 */
public class JobProperty implements Serializable {
  /**
   * All fields start as null until their setters are called. The map's contents must be
   * serializable for the whole object to serialize.
   */
  private static final long serialVersionUID = 0L;

  private JobLocator locator;

  private Map variables;

  /**
   * URL to the job history of the job
   */
  private URL jobHistoryURL;

  public JobLocator getLocator() {
    return locator;
  }

  public void setLocator(JobLocator aLocator) {
    locator = aLocator;
  }

  public Map getVariables() {
    return variables;
  }

  public void setVariables(Map aVariables) {
    variables = aVariables;
  }

  public URL getJobHistoryURL() {
    return jobHistoryURL;
  }

  public void setJobHistoryURL(URL aJobHistoryURL) {
    jobHistoryURL = aJobHistoryURL;
  }
}

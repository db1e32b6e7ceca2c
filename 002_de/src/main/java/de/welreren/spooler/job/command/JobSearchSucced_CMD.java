/*
 * Job command pairing a search identifier with a job locator, neither of them null-checked.
 * toString gives, for example, "job-search-succed@s7 -> L", where L is the locator's own string
 * form.
 */
package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

public class JobSearchSucced_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private JobLocator locator;
  private String searchID;

  public JobSearchSucced_CMD(JobLocator aLocator, String aSearchID) {
    locator = aLocator;
    searchID = aSearchID;
  }

  public String getSearchID() {
    return searchID;
  }

  public JobLocator getLocator() {
    return locator;
  }

  public String toString() {
    return "job-search-succed@" + searchID + " -> " + locator;
  }
}

/*
 * Job command carrying a search identifier. It prints as "job-search-failed@" followed by that
 * identifier, for example "job-search-failed@s7".
 */
package de.welreren.spooler.job.command;

public class JobSearchFailed_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private String searchID;

  public JobSearchFailed_CMD(String aSearchID) {
    searchID = aSearchID;
  }

  public String getSearchID() {
    return searchID;
  }

  public String toString() {
    return "job-search-failed@" + searchID;
  }
}

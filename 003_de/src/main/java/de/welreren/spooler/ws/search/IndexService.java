/*
 * Operations on the job index: add and update take a whole SpoolJob, remove needs only its
 * locator, and find maps a query string to locators.
 */
package de.welreren.spooler.ws.search;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.List;

public interface IndexService {
  public void add(SpoolJob aJob) throws Exception;
  public void update(SpoolJob aJob) throws Exception;
  public void remove(JobLocator aLocator) throws Exception;
  public List<JobLocator> find(String aQuery) throws Exception;
  public void clear() throws Exception;
}

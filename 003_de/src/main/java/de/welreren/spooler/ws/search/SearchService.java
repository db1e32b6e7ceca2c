/*
 * Search entry point: find turns a query into matching job locators, reset rebuilds the index, and
 * both report failure as SearchServiceException.
 */
package de.welreren.spooler.ws.search;

import com.lh.spooler.JobLocator;

import java.util.List;

public interface SearchService {
  public List<JobLocator> find(String aQuery) throws de.welreren.spooler.ws.search.SearchServiceException;
  public void reset() throws de.welreren.spooler.ws.search.SearchServiceException;
}

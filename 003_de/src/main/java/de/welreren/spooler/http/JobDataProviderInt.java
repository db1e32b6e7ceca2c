package de.welreren.spooler.http;

import com.lh.spooler.JobLocator;

import java.io.File;

/**
 * Supplies job data files and their MIME type to the HTTP layer, looked up by job locator.
 */
public interface JobDataProviderInt {

  /**
   * Load current job data.
   *
   * @param aJobLoc
   *
   * @throws Exception
   */
  public File getJobData(final JobLocator aJobLoc) throws Exception;

  /**
   * Load current job data type.
   *
   * @param aJobLoc
   * @throws Exception
   *
   * @returns the data MIME type as in {@link "http://www.iana.org/assignments/media-types/media-types.xhtml"}
   *
   */
  public String getJobDataType(final JobLocator aJobLoc) throws Exception;

  /**
   * Load a named part/document with all documents of the current job.
   *
   * @param aJobLoc
   * @param aDocName
   * @return the <b>latest</b> data file or null if not found document by that name.
   *
   * @throws Exception
   */
  public File getData(final JobLocator aJobLoc, final String aDocName) throws Exception;
}

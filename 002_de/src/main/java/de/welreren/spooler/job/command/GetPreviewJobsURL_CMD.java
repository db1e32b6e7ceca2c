/*
 * Job command asking for preview URLs of several jobs. It carries a typed locator collection, a
 * compression flag and a maximum preview size. The fields are not final but have no setters, so
 * they stay as constructed.
 */
package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

import java.util.Collection;
import java.util.Iterator;

/**
 * Request preview URL for several jobs
 *
 */
public class GetPreviewJobsURL_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private Collection<JobLocator> locators;
  private boolean compressed;
  private long maxPreviewSize;

  /**
   * Get the preview URL for the given jobs.
   */
  public GetPreviewJobsURL_CMD(Collection<JobLocator> aLocators, boolean aCompressedData, long aMaxPreviewSize) {
    // Only a null collection is refused. An empty collection and any size value, including zero or
    // negative, are accepted.
    if (aLocators == null) {
      throw new IllegalArgumentException("job-locators can't be NULL");
    }

    locators = aLocators;
    compressed = aCompressedData;
    maxPreviewSize = aMaxPreviewSize;
  }

  public Collection<JobLocator> getLocators() {
    return locators;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public long getMaxPreviewSize() {
    return maxPreviewSize;
  }

  public String toString() {
    StringBuffer sb;

    // Example: compressed false, size 1024 and locator A produce "get-preview-jobs-url:
    // compressed=false max-size=1024 -> {A}".
    sb = new StringBuffer("get-preview-jobs-url: compressed=" + compressed + " max-size=" + maxPreviewSize + " -> {");
    Iterator<JobLocator> it = locators.iterator();
    while (it.hasNext()) {
      sb.append(it.next());
      if (it.hasNext())
        sb.append(",");
    }
    sb.append("}");

    return sb.toString();
  }
}

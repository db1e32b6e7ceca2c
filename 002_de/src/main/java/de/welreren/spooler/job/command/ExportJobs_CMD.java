/*
 * Export-job command built in one of two exclusive modes: a collection of job locators, or a
 * from/to locator range, with a format string in both. Each constructor rejects null arguments,
 * sets type to "locators" or "range", and nulls the fields of the other mode. toString branches on
 * type to print either the comma-joined locators or "from - to". Only the locator collection has a
 * getter.
 */
package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

import java.util.Collection;
import java.util.Iterator;

/**
 * Export jobs with or without their pages in PDF or XML
 *
 */
public class ExportJobs_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  /**
   * Null exactly when type is "range". Likewise fromLocator and toLocator are null exactly when
   * type is "locators".
   */
  private final Collection<JobLocator> locators;
  private final String format;

  /**
   * Type of export to perform: range or locators.
   */
  private final String type;

  private final JobLocator fromLocator;
  private final JobLocator toLocator;

  /**
   * Export selected jobs
   */
  public ExportJobs_CMD(Collection<JobLocator> aLocators, String aFormat) {
    // Only null is refused; an empty collection is accepted and prints as "{}".
    if (aLocators == null) {
      throw new IllegalArgumentException("job-locators can't be NULL");
    }

    if (aFormat == null) {
      throw new IllegalArgumentException("export format can't be NULL");
    }

    this.format = aFormat;
    this.type = "locators";
    this.locators = aLocators;
    this.fromLocator = null;
    this.toLocator = null;
  }

  /**
   * Export all jobs in the given bounds
   */
  public ExportJobs_CMD(JobLocator aFromLocator, JobLocator aToLocator, String aFormat) {
    if (aFromLocator == null) {
      throw new IllegalArgumentException("from job-locator can't be NULL");
    }

    if (aToLocator == null) {
      throw new IllegalArgumentException("to job-locator can't be NULL");
    }

    if (aFormat == null) {
      throw new IllegalArgumentException("export format can't be NULL");
    }

    this.format = aFormat;
    this.type = "range";
    this.locators = null;
    this.fromLocator = aFromLocator;
    this.toLocator = aToLocator;
  }

  public Collection<JobLocator> getLocators() {
    return locators;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("export-job [");
    sb.append(this.type).append(", ");
    sb.append(this.format).append("] {");

    // Type is never null, since both constructors set it. Example: locators A and B with format
    // "pdf" print "export-job [locators, pdf] {A,B}".
    if ("locators".equals(this.type)) {
      Iterator<JobLocator> it = this.locators.iterator();
      while (it.hasNext()) {
        sb.append(it.next());
        // The separator is written only when another element follows, so no trailing comma
        // appears.
        if (it.hasNext()) {
          sb.append(",");
        }
      }
    } else {
      sb.append(this.fromLocator).append(" - ").append(this.toLocator);
    }
    sb.append("}");
    return sb.toString();
  }
}

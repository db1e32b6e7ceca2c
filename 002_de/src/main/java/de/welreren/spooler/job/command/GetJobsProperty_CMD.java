/*
 * Job command requesting properties for the jobs in a raw locator collection, plus a compression
 * flag and a dialog identifier. The constructor rejects only a null collection, and toString joins
 * the locators with commas.
 */
package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Request job related information
 *
 */
public class GetJobsProperty_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private final Collection locators;
  private final boolean compressed;
  /**
   * Package-private, so code in this package can access it directly.
   */
  final String dialogID;

  /**
   * Get the properties of a job.
   */
  public GetJobsProperty_CMD(Collection aLocators, boolean aCompressed, String aDialogID) {

    if (aLocators == null) {
      throw new IllegalArgumentException("job-locators can't be NULL");
    }

    this.dialogID = aDialogID;
    this.compressed = aCompressed;
    this.locators = aLocators;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public String getDialogID() {
    return dialogID;
  }

  public Collection getLocators() {
    return locators;
  }

  public String toString() {
    StringBuffer sb;

    // Example: compressed false, dialog "x" and locator A give "get-job-property@[false x] {A}".
    // Only the prefix differs from GetJobHomeProperty_CMD.
    sb = new StringBuffer("get-job-property@[" + compressed + " " + dialogID + "] {");
    Iterator it = locators.iterator();
    while (it.hasNext()) {
      sb.append(it.next());

      if (it.hasNext())
        sb.append(",");
    }
    sb.append("}");

    return sb.toString();
  }
}

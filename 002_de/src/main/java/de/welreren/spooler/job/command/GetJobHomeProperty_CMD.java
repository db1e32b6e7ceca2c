/*
 * Job command asking for properties of the jobs named by a raw locator collection, together with a
 * compression flag and a dialog identifier. Only the collection is checked for null. toString
 * lists every locator inside braces.
 */
package de.welreren.spooler.job.command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Request job related information
 *
 */
public class GetJobHomeProperty_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private final Collection locators;
  private final boolean compressed;
  /**
   * Package-private, unlike the other fields, so classes in this package can read it without the
   * getter.
   */
  final String dialogID;

  /**
   * Get the properties of a job.
   */
  public GetJobHomeProperty_CMD(Collection aLocators, boolean aCompressed, String aDialogID) {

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

    // Example: compressed true, dialog "d1" and locators A and B give "get-job-home-property@[true
    // d1] {A,B}". A null dialogID prints as "null".
    sb = new StringBuffer("get-job-home-property@[" + compressed + " " + dialogID + "] {");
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

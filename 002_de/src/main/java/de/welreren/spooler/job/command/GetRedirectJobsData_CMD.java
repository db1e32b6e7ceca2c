/*
 * Job command carrying a raw list of job locators and a dialog identifier. The list must not be
 * null, while the dialog identifier may be.
 */
package de.welreren.spooler.job.command;

import java.util.List;

/**
 * Request the redirect destination for a job
 *
 */
public class GetRedirectJobsData_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private final List locators;
  /**
   * Package-private, unlike the private locator list.
   */
  final String dialogID;

  public GetRedirectJobsData_CMD(List aLocators, String aDialogID) {
    if (aLocators == null) {
      throw new IllegalArgumentException("job-locators can't be NULL");
    }

    this.locators = aLocators;
    this.dialogID = aDialogID;
  }

  public List getLocators() {
    return locators;
  }

  public String getDialogID() {
    return dialogID;
  }
}

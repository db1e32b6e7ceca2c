/*
 * Job command carrying a raw list of job locators and a dialog identifier. Only the list is
 * checked for null, and both are read back through getters.
 */
package de.welreren.spooler.job.command;

import java.util.List;

public class GetRepeatJobsData_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private List locators;

  private String dialogID;

  public GetRepeatJobsData_CMD(List aLocators, String aDialogID) {
    if (aLocators == null) {
      throw new IllegalArgumentException("job-locators can't be NULL");
    }

    locators = aLocators;
    this.dialogID = aDialogID;
  }

  public List getLocators() {
    return locators;
  }

  public String getDialogID() {
    return dialogID;
  }
}

/*
 * Job command naming a printer, a job and an action string, all held in final fields. The
 * constructor refuses null in the order printer, job, action, so the first null argument decides
 * which message is thrown. toString renders all three on one line.
 */
package de.welreren.spooler.job.command;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Move a job in a queue
 *
 */
public class MoveJobInQueue_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;

  private final PrinterLocator printerLocator;
  private final JobLocator jobLocator;
  /**
   * Free text. No allowed values are checked here, only that it is not null.
   */
  private final String action;

  public MoveJobInQueue_CMD(PrinterLocator aPrinterLocator, JobLocator aJobLocator, String aAction) {
    if (aPrinterLocator == null) {
      throw new IllegalArgumentException("printer-locator can't be NULL");
    }

    if (aJobLocator == null) {
      throw new IllegalArgumentException("job-locator can't be NULL");
    }

    if (aAction == null) {
      throw new IllegalArgumentException("action can't be NULL");
    }

    this.printerLocator = aPrinterLocator;
    this.jobLocator = aJobLocator;
    this.action = aAction;
  }

  public PrinterLocator getPrinterLocator() {
    return printerLocator;
  }

  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public String getAction() {
    return action;
  }

  public String toString() {
    // Example: printer P, action "up" and job J yield "move-job-in-queue printer: P action: up
    // job{J}".
    StringBuffer sb = new StringBuffer("move-job-in-queue");
    sb.append(" printer: ").append(printerLocator);
    sb.append(" action: ").append(action);
    sb.append(" job{").append(jobLocator).append("}");

    return sb.toString();
  }
}

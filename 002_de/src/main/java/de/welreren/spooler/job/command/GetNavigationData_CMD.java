package de.welreren.spooler.job.command;

/**
 * Get the list of navigation data, i.e. the lists of unique field values from all column names
 *
 */
public class GetNavigationData_CMD extends AbstractJobCommand {
  private static final long serialVersionUID = 0L;
}

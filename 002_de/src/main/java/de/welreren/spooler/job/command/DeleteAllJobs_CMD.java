package de.welreren.spooler.job.command;

/**
 * Request all Jobs in the job manager to be deleted
 *
 */
public class DeleteAllJobs_CMD extends AbstractJobCommand {
	private static final long serialVersionUID = 0L;
	
	public String toString() {
		return "delete-all-jobs";
	}
}

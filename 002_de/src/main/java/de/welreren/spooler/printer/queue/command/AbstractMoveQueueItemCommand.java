package de.welreren.spooler.printer.queue.command;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * {@link AbstractQueueCommand AbstractQueueCommands} to move {@link JobItem JobItems} in a {@link Queue}.
 */
public abstract class AbstractMoveQueueItemCommand extends AbstractQueueCommand {
	/**
	 * The job locator identifies which queue entry the subclass moves.
	 */
	private static final long serialVersionUID = 0L;

	private final JobLocator jobLocator;

	/**
	 * None of the arguments is checked, so a null locator or job locator is kept as given.
	 */
	protected AbstractMoveQueueItemCommand(PrinterLocator aLocator, String aDialogID, JobLocator aJobLocator) {
		super(aLocator, aDialogID);
		this.jobLocator = aJobLocator;
	}

	public JobLocator getJobLocator() {
		return jobLocator;
	}

}

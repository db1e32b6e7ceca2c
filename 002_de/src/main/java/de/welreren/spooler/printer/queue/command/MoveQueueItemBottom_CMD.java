package de.welreren.spooler.printer.queue.command;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Moves the {@link JobLocator} to the last position in the {@link Queue} specified by the {@link #getPrinterLocator() printer-locator}.
 */
public class MoveQueueItemBottom_CMD extends AbstractMoveQueueItemCommand {
	/**
	 * Carries no extra state; the command class itself tells the receiver to move the job to the
	 * last position.
	 */
	private static final long serialVersionUID = 0L;

	public MoveQueueItemBottom_CMD(PrinterLocator aLocator, String aDialogID, JobLocator aJobLocator) {
		super(aLocator, aDialogID, aJobLocator);
	}
}

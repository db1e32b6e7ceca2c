package de.welreren.spooler.printer.queue.command;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Moves the {@link JobLocator} to the first position in the {@link Queue} specified by the {@link #getPrinterLocator() printer-locator}.
 */
public class MoveQueueItemTop_CMD extends AbstractMoveQueueItemCommand {
	/**
	 * Carries no extra state; the command class itself tells the receiver to move the job to the
	 * first position.
	 */
	private static final long serialVersionUID = 0L;

	public MoveQueueItemTop_CMD(PrinterLocator aLocator, String aDialogID, JobLocator aJobLocator) {
		super(aLocator, aDialogID, aJobLocator);
	}
}

/*
 * Unchecked exception whose message names the job and printer when that job was already scheduled.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

public class QueueJobScheduledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueueJobScheduledException( PrinterLocator aPrinter, JobLocator aJob ) {
		super("job already scheduled.  job: " + aJob + "  printer: " + aPrinter);
	}

}

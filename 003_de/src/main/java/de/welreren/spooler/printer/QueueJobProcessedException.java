/*
 * Unchecked exception whose message names the job and printer when that job was already processed.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

public class QueueJobProcessedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueueJobProcessedException( PrinterLocator aPrinter, JobLocator aJob ) {
		super("job already processed.  job: " + aJob + "  printer: " + aPrinter);
	}

}

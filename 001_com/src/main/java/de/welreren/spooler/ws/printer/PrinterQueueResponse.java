/*
 * Live response type whose entries are job locators of a printer queue.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.query.LiveResponse;

public class PrinterQueueResponse extends LiveResponse<JobLocator> {
	
	private static final long serialVersionUID = 1L;
}

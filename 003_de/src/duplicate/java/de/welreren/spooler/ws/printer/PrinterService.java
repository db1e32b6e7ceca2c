/*
 * Declares the printer web-service operations and guards each one with Spring Security's @Secured
 * for a single role. ROLE_USER covers read-only lookups and queue listing. Creating, updating,
 * deleting one printer, deleting all printers, controlling printers, redirecting jobs and
 * reordering a queue each need their own role. Every method reports failure as
 * PrinterServiceException.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.Direction;

import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface PrinterService {

	@Secured({ "ROLE_USER" })
	List<PrinterDescriptor> enumerate() throws PrinterServiceException;

	@Secured({ "ROLE_USER" })
	PrinterDescriptor findByLocator(PrinterLocator aLocator) throws PrinterServiceException;

	@Secured({ "ROLE_USER" })
	PrinterDescriptor findByName(String aName) throws PrinterServiceException;

	@Secured({ "ROLE_USER" })
	List<JobLocator> enumerateQueue(PrinterLocator aLocator) throws PrinterServiceException;

	@Secured({ "ROLE_CREATE-PRINTER" })
	void addPrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException;

	@Secured({ "ROLE_UPDATE-PRINTER" })
	void updatePrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException;

	/**
	 * Redirecting a whole printer needs the same role as pausing it and switching its redirect
	 * flag.
	 */
	@Secured({ "ROLE_CONTROL-PRINTER" })
	void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws PrinterServiceException;

	/**
	 * Moving a job, or a page range of it, to another printer needs a separate role from printer
	 * control.
	 */
	@Secured({ "ROLE_REDIRECT-JOB" })
	void redirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator, int aPageFrom, int aPageTo) throws PrinterServiceException;

	@Secured({ "ROLE_CONTROL-PRINTER" })
	void setPrinterPaused(PrinterLocator aLocator, boolean aPaused) throws PrinterServiceException;

	@Secured({ "ROLE_CONTROL-PRINTER" })
	void setPrinterRedirected(PrinterLocator aLocator, boolean aRedirected) throws PrinterServiceException;

	@Secured({ "ROLE_DELETE-PRINTER" })
	void removePrinter(PrinterLocator aLocator) throws PrinterServiceException;

	/**
	 * Bulk deletion needs its own role, so the right to delete one printer does not allow deleting
	 * them all.
	 */
	@Secured({ "ROLE_DELETE-ALL-PRINTERS" })
	void removeAllPrinters() throws PrinterServiceException;

	/**
	 * The direction chooses top, bottom, one up or one down.
	 */
	@Secured({ "ROLE_CONTROL-PRINTER-QUEUE" })
	void moveJob(PrinterLocator aPrinter, JobLocator aJob, Direction aDirection) throws PrinterServiceException;

}

/*
 * Declares the printer operations, each guarded by a Spring Security role through @Secured.
 * Reading and live-query methods need ROLE_USER, while each kind of change has its own role, so a
 * caller can see printers without being allowed to change them.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.Direction;
import de.welreren.spooler.ws.query.LiveQueryID;

import java.util.List;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.AuthenticationException;

public interface PrinterService {
	
	/**
	 * Both live-query methods take this package's request types, and releaseLiveQuery takes the
	 * LiveQueryID and declares only AuthenticationException.
	 */
	@Secured({ "ROLE_USER" })
	PrinterDescriptorResponse query(PrinterDescriptorRequest aRequest) throws AuthenticationException, PrinterServiceException;
	@Secured({ "ROLE_USER" })
	PrinterQueueResponse queryQueue(PrinterQueueRequest aRequest) throws AuthenticationException, PrinterServiceException;
	@Secured({ "ROLE_USER" })
	void releaseLiveQuery(LiveQueryID aID) throws AuthenticationException;
	
	@Secured({ "ROLE_USER" })
	List<PrinterDescriptor> enumerate() throws PrinterServiceException;
	@Secured({ "ROLE_USER" })
	PrinterDescriptor findByLocator(PrinterLocator aPrinterLocator) throws PrinterServiceException;
	@Secured({ "ROLE_USER" })
	PrinterDescriptor findByName(String aName) throws PrinterServiceException;
	@Secured({ "ROLE_USER" })
	List<JobLocator> enumerateQueue(PrinterLocator aPrinterLocator) throws PrinterServiceException;
	
	@Secured({ "ROLE_CREATE-PRINTER" })
	void addPrinter(PrinterDescriptor aPrinter) throws PrinterServiceException;
	@Secured({ "ROLE_UPDATE-PRINTER" })
	void updatePrinter(PrinterDescriptor aPrinter) throws PrinterServiceException;
	/**
	 * redirectPrinter, setPrinterPaused and setPrinterRedirected share ROLE_CONTROL-PRINTER, so
	 * granting it allows all three.
	 */
	@Secured({ "ROLE_CONTROL-PRINTER" })
	void redirectPrinter(PrinterLocator aSourceLocator, PrinterLocator aTargetLocator) throws PrinterServiceException;
	/**
	 * Carries the job's old and new queue index, the same data that PrinterQueueIndexUpdateEntry
	 * holds.
	 */
	@Secured({ "ROLE_REDIRECT-JOB" })
	void redirectJob(PrinterLocator aSourceLocator, PrinterLocator aTargetLocator, JobLocator aJobLocator, int aOldIndex, int aNewIndex) throws PrinterServiceException;
	@Secured({ "ROLE_CONTROL-PRINTER" })
	void setPrinterPaused(PrinterLocator aPrinterLocator, boolean aPaused) throws PrinterServiceException;
	@Secured({ "ROLE_CONTROL-PRINTER" })
	void setPrinterRedirected(PrinterLocator aPrinterLocator, boolean aRedirected) throws PrinterServiceException;
	@Secured({ "ROLE_DELETE-PRINTER" })
	void removePrinter(PrinterLocator aPrinterLocator) throws PrinterServiceException;
	/**
	 * Removing all printers needs its own role, which ROLE_DELETE-PRINTER alone does not grant.
	 */
	@Secured({ "ROLE_DELETE-ALL-PRINTERS" })
	void removeAllPrinters() throws PrinterServiceException;
	
	/**
	 * Moving a job within one queue needs ROLE_CONTROL-PRINTER-QUEUE, a role separate from
	 * ROLE_REDIRECT-JOB, which redirectJob uses with a source and a target printer.
	 */
	@Secured({ "ROLE_CONTROL-PRINTER-QUEUE" })
	void moveJob(PrinterLocator aPrinterLocator, JobLocator aJobLocator, Direction aDirection) throws PrinterServiceException;
	
}

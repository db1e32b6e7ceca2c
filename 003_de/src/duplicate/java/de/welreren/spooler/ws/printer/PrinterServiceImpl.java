/*
 * Exposes the spooler's printer manager as PrinterService and fetches the manager from the factory
 * on every call. Each method wraps any Throwable, errors included, in a PrinterServiceException
 * that carries the original message and cause. List results are copied into new ArrayLists.
 * moveJob and redirectJob pass their own PrinterServiceException through unwrapped, and
 * redirectJob retries while the job is scheduled or being processed.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.QueueJobProcessedException;
import de.welreren.spooler.printer.QueueJobScheduledException;
import de.welreren.spooler.ws.Direction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class PrinterServiceImpl implements PrinterService {

	private static final Logger log = Logger.getLogger("spooler.ws.printer-service");

	/**
	 * Set through setFactory before any call; start does not check it.
	 */
	private SpoolerFactory factory;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

	@Override
	public List<PrinterDescriptor> enumerate() throws PrinterServiceException {
		try {
			// Copying gives callers a list object that is separate from the manager's collection.
			return new ArrayList<PrinterDescriptor>(getPrinterManager().enumerate());
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws PrinterServiceException {
		try {
			return getPrinterManager().findByLocator(aLocator);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public PrinterDescriptor findByName(String aName) throws PrinterServiceException {
		try {
			return getPrinterManager().findPrinterDescriptorByName(aName);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public List<JobLocator> enumerateQueue(PrinterLocator aLocator) throws PrinterServiceException {
		try {
			return new ArrayList<JobLocator>(getPrinterManager().enumerateQueue(aLocator));
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	/**
	 * Returns the concrete PrinterManagerImpl; redirectJob keeps it only through the
	 * PrinterManager interface.
	 */
	private PrinterManagerImpl getPrinterManager() {
		return factory.getSpooler().getPrinterManager();
	}

	@Override
	public void addPrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException {
		try {
			getPrinterManager().createPrinter(aDescriptor);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws PrinterServiceException {
		try {
			getPrinterManager().redirectPrinter(aFrom, aTo);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void removeAllPrinters() throws PrinterServiceException {
		try {
			// The list is read once, then each printer is removed with
			// deletePrinterAndResolveConflicts, not the plain deletePrinter used by removePrinter.
			// The first failure stops the loop, and printers removed before it stay removed.
			Collection<PrinterDescriptor> printers = getPrinterManager().enumerate();
			for (PrinterDescriptor p: printers) {
				getPrinterManager().deletePrinterAndResolveConflicts(p.getPrinterLocator());
			}
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void removePrinter(PrinterLocator aLocator) throws PrinterServiceException {
		try {
			getPrinterManager().deletePrinter(aLocator);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void setPrinterPaused(PrinterLocator aLocator, boolean aPaused) throws PrinterServiceException {
		try {
			getPrinterManager().setPaused(aLocator, aPaused);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void setPrinterRedirected(PrinterLocator aLocator, boolean aRedirected) throws PrinterServiceException {
		try {
			getPrinterManager().setRedirected(aLocator, aRedirected);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void updatePrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException {
		try {
			getPrinterManager().updatePrinter(aDescriptor);
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void moveJob(PrinterLocator aPrinter, JobLocator aJob, Direction aDirection) throws PrinterServiceException {
		try {
			// A null direction makes the switch throw NullPointerException, which the outer catch
			// wraps.
			switch (aDirection) {
				case TOP: {
					getPrinterManager().moveJobTop(aPrinter, aJob);
					break;
				}
				case BOTTOM: {
					getPrinterManager().moveJobBottom(aPrinter, aJob);
					break;
				}
				case UP: {
					getPrinterManager().moveJobUp(aPrinter, aJob);
					break;
				}
				case DOWN: {
					getPrinterManager().moveJobDown(aPrinter, aJob);
					break;
				}
				// Covers any Direction value other than the four handled above.
				default: {
					throw new PrinterServiceException("unknown direction: " + aDirection);
				}
			}
		} catch (PrinterServiceException e) {
			// Rethrown as it is, so the "unknown direction" message is not wrapped a second time.
			throw e;
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void redirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator, int aPageFrom, int aPageTo) throws PrinterServiceException {
		try {
			PrinterManager printerManager = getPrinterManager();
			// Holds the last failure message; null after the loop means the redirect succeeded.
			String message = null;
			// retry a few times while the job is scheduled or being processed
			for (int i = 0; i < 5; i++) {
				try {
					// If the job is scheduled on the first four tries and the fifth succeeds,
					// message is reset to null and nothing is thrown. If all five tries hit a
					// scheduled or processed job, about 500 ms pass and the last message is
					// reported.
					printerManager.redirectJob(aFrom, aTo, aJobLocator, aPageFrom, aPageTo);
					message = null;
					break;
				} catch (QueueJobScheduledException e) {
					message = e.getMessage();
					// An InterruptedException from sleep is not caught by the sibling catches; the
					// outer catch wraps it.
					Thread.sleep(100);
				} catch (QueueJobProcessedException e) {
					message = e.getMessage();
					Thread.sleep(100);
				} catch (Throwable t) {
					// Any other failure stops retrying at once. toString is used when the message
					// is null, so the report never reads "null".
					message = t.getMessage() != null ? t.getMessage() : t.toString();
					break;
				}
			}
			if (message != null) {
				// Only the message text survives here; no cause is attached.
				throw new PrinterServiceException("can not redirect job[" + aJobLocator + "]: " + message);
			}
		} catch (PrinterServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new PrinterServiceException(t.getMessage(), t);
		}
	}

}

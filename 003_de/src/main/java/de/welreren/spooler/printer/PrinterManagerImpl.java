/*
 * Keeps the spooler's printer registry and each printer's job queue, stores them through a printer
 * DAO and a queue DAO, and tells registered listeners about each change. Each DAO access runs
 * inside synchronized(this), while listener callbacks, job aborts and dispatcher timeout resets
 * run after that monitor is released, so they run without holding it. A PrinterQueueDispatcher
 * built in the constructor is registered as the first listener. Queue items are marked scheduled
 * or processed through a per-item state property that getNextItemToProcess and setItemProcessed
 * read and write. Printer import sessions are kept in a map keyed by importer id, and one id is
 * remembered as current.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.dao.printer.PrinterDAOInt;
import de.welreren.spooler.dao.queue.MoveResult;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.printer.exception.NonEmptyQueueDeleteException;
import de.welreren.spooler.printer.exception.PrinterNameInUseException;
import de.welreren.spooler.printer.exception.ReferencedPrinterDeleteException;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.util.printer.PrinterDescriptorFinderInt;
import de.welreren.util.printer.RedirectionLoopFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PrinterManagerImpl implements PrinterDescriptorFinderInt, PrinterManager {
	private static final Logger log = Logger.getLogger("spooler.printer.printer-manager");

	/**
	 * Queue-item state is kept in the queue DAO as a property under this key. The two values below
	 * are compared only with equals, and an absent or null value means the item is free to be
	 * handed out.
	 */
	private static final Object QUEUE_ITEM_STATE_KEY = new Integer(0);
	private static final Object QUEUE_ITEM_SCHEDULED_VALUE = new Integer(10);
	private static final Object QUEUE_ITEM_PROCESSED_VALUE = new Integer(20);

	private PrinterDAOInt printerDAO;
	private QueueDAOInt queueDAO;
	/**
	 * Guarded by its own monitor, not by this manager's, so adding or removing a listener never
	 * waits on a DAO operation.
	 */
	private List<PrinterManagerListenerInt> listeners;
	private List<PrintersImportListener> importListeners;
	private PrinterQueueDispatcher queueDispatcher;

	private final Map<String, PrinterImporter> importers;
	/**
	 * Stays null until getNewImporter first runs; getCurrentImporter creates an importer in that
	 * case.
	 */
	private String currentImporterId;

	public PrinterManagerImpl(PrinterDAOInt aPrinterDAO, QueueDAOInt aPrinterQueueDAO) {
		printerDAO = aPrinterDAO;
		queueDAO = aPrinterQueueDAO;
		listeners = new ArrayList<PrinterManagerListenerInt>();
		importListeners = new ArrayList<PrintersImportListener>();
		importers = new HashMap<String, PrinterImporter>();
		// The dispatcher receives this manager and is added before any other listener, so it is
		// notified first of each printer and job event, because snapshots keep list order.
		queueDispatcher = new PrinterQueueDispatcher(this);
		addListener(queueDispatcher);
	}

	/**
	 * Runs under this monitor so that starting cannot overlap a synchronized DAO operation of this
	 * manager; stop does the same.
	 */
	public void start() throws Exception {
		synchronized (this) {
			queueDispatcher.start();
		}
		log.info("started");
	}

	public void stop() {
		synchronized (this) {
			queueDispatcher.stop();
		}
		log.info("stopped");
	}

	/**
	 * Returns null for an id that was never created here.
	 */
	public synchronized PrinterImporter getImporter(String aId) {
		return importers.get(aId);
	}

	/**
	 * With no current id, or an id that has no entry, a fresh importer is created and becomes
	 * current.
	 */
	public synchronized PrinterImporter getCurrentImporter() {
		PrinterImporter importer = getImporter(currentImporterId);
		return importer == null
			? getNewImporter()
			: importer;
	}

	/**
	 * The importer gets a copy of the import listeners registered at this moment. After the put,
	 * the closing getCurrentImporter call finds the id just stored and returns the new importer.
	 * The monitor is reentrant, so these nested synchronized calls do not block.
	 */
	public synchronized PrinterImporter getNewImporter() {
		PrinterImporter importer = PrinterImporter.createImporter();
		importer.addListeners(getImportListeners());
		currentImporterId = importer.getId();
		importers.put(currentImporterId, importer);
		return getCurrentImporter();
	}

	/**
	 * Read straight from the dispatcher without taking this monitor.
	 */
	public int getCurrentActivePrintProcesses() {
		return queueDispatcher.countActivePrintProcessThreads();
	}

	public int getMaxActivePrintProcesses() {
		return queueDispatcher.getMaxActivePrintProcessThreads();
	}

	public PrinterLocator createPrinter(PrinterDescriptor aDescriptor) throws Exception {
		return createPrinter(aDescriptor, null);
	}

	/**
	 * The name check, locator allocation and insertion share one lock, so two concurrent creates
	 * with the same name cannot both pass the check. The caller's descriptor is changed in place
	 * to carry the new locator. Listeners hear of it only after the lock is released, and a null
	 * cause is passed unchanged to cause-aware listeners.
	 */
	public PrinterLocator createPrinter(PrinterDescriptor aDescriptor, EventCause aCause) throws Exception {
		if (aDescriptor == null) {
			throw new IllegalArgumentException("descriptor can't be NULL");
		}

		PrinterLocator result;

		synchronized (this) {
			PrinterDescriptor descriptor = printerDAO.findByName(aDescriptor.getName());
			if (descriptor != null) {
				throw new PrinterNameInUseException(aDescriptor.getName());
			}

			result = printerDAO.getNext();
			aDescriptor.setPrinterLocator(result);
			printerDAO.add(aDescriptor);
		}

		firePrinterCreated(aDescriptor, aCause);

		return result;
	}

	public void updatePrinter(PrinterDescriptor aDescriptor) throws Exception {
		updatePrinter(aDescriptor, null);
	}

	/**
	 * An unknown locator does nothing: nothing is stored, no event fires and nothing is thrown. A
	 * name clash counts only when another printer holds the name. For example, saving printer A
	 * under its own name passes, but saving it under printer B's name throws
	 * PrinterNameInUseException.
	 */
	public void updatePrinter(PrinterDescriptor aDescriptor, EventCause aCause) throws Exception {
		if (aDescriptor == null) {
			throw new IllegalArgumentException("descriptor can't be NULL");
		}

		if (aDescriptor.getPrinterLocator() == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		boolean fireEvent = false;

		synchronized (this) {
			PrinterDescriptor printer = printerDAO.findByLocator(aDescriptor.getPrinterLocator());
			if (printer != null) {
				PrinterDescriptor descriptor = printerDAO.findByName(aDescriptor.getName());
				if (descriptor != null && !descriptor.getPrinterLocator().equals(printer.getPrinterLocator())) {
					throw new PrinterNameInUseException(aDescriptor.getName());
				}

				printerDAO.update(aDescriptor);
				fireEvent = true;
			}
		}

		if (fireEvent) {
			firePrinterUpdated(aDescriptor, aCause);
		}
	}

	public void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws Exception {
		redirectPrinter(aFrom, aTo, null);
	}

	/**
	 * A null aTo clears the redirection target, while a non-null aTo must name an existing
	 * printer. The loop check gets this manager as its finder and runs inside the lock, so its
	 * lookups through findByLocator re-enter the monitor and see the same stored state.
	 */
	public void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo, EventCause aCause) throws Exception {
		if (aFrom == null) {
			throw new IllegalArgumentException("redirect-from locator can't be NULL");
		}

		PrinterDescriptor fromDescriptor;

		synchronized (this) {
			fromDescriptor = printerDAO.findByLocator(aFrom);
			if (fromDescriptor == null) {
				throw new PrinterRedirectionException(PrinterRedirectionException.Type.FROM_PRINTER_NOT_FOUND
						, aFrom, aTo);
			}

			if (aTo != null) {
				PrinterDescriptor toDescriptor = printerDAO.findByLocator(aTo);
				if (toDescriptor == null) {
					throw new PrinterRedirectionException(PrinterRedirectionException.Type.TO_PRINTER_NOT_FOUND
							, aFrom, aTo);
				}
			}

			if (RedirectionLoopFinder.hasRedirectionLoop(aFrom, aTo, this)) {
				throw new PrinterRedirectionException(PrinterRedirectionException.Type.REDIRECTION_LOOP
						, aFrom, aTo);
			}

			fromDescriptor.setRedirectionLocator(aTo);
			printerDAO.update(fromDescriptor);
		}

		// Done after the lock is released. The printerUpdated event also refreshes the
		// descriptor's queue size first.
		resetDeliveryProblemTimeout(fromDescriptor.getPrinterLocator());
		firePrinterUpdated(fromDescriptor, aCause);
	}

	public void setRedirected(PrinterLocator aLocator, boolean aRedirected) throws Exception {
		setRedirected(aLocator, aRedirected, null);
	}

	/**
	 * Changes only the redirected flag and leaves the target as it is. If the flag is on and no
	 * target is set, isHoldOn treats the printer as on hold. An unknown locator throws here,
	 * whereas updatePrinter ignores it.
	 */
	public void setRedirected(PrinterLocator aLocator, boolean aRedirected, EventCause aCause) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		boolean fireEvent = false;
		PrinterDescriptor descriptor;

		synchronized (this) {
			descriptor = printerDAO.findByLocator(aLocator);
			if (descriptor == null) {
				throw new IllegalArgumentException("can't find printer descriptor: " + aLocator);
			}

			descriptor.setRedirected(aRedirected);
			printerDAO.update(descriptor);
			fireEvent = true;
		}

		if (fireEvent) {
			resetDeliveryProblemTimeout(descriptor.getPrinterLocator());
			firePrinterUpdated(descriptor, aCause);
		}
	}

	public void setDisplayMessage(PrinterLocator aLocator, String aMessage) throws Exception {
		setDisplayMessage(aLocator, aMessage, null);
	}

	/**
	 * The message is stored as given, null included. Unlike redirect and pause, this does not
	 * reset the dispatcher's delivery-problem timeout.
	 */
	public void setDisplayMessage(PrinterLocator aLocator, String aMessage, EventCause aCause) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		boolean fireEvent = false;
		PrinterDescriptor descriptor;

		synchronized (this) {
			descriptor = printerDAO.findByLocator(aLocator);
			if (descriptor == null) {
				throw new IllegalArgumentException("can't find printer descriptor: " + aLocator);
			}

			descriptor.setDisplayMessage(aMessage);
			printerDAO.update(descriptor);
			fireEvent = true;
		}

		if (fireEvent) {
			firePrinterUpdated(descriptor, aCause);
		}
	}

	public void setPaused(PrinterLocator aLocator, boolean aPaused) throws Exception {
		setPaused(aLocator, aPaused, null);
	}

	/**
	 * A paused printer counts as on hold in isHoldOn, which changes how getNextItemToProcess scans
	 * its queue.
	 */
	public void setPaused(PrinterLocator aLocator, boolean aPaused, EventCause aCause) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		boolean fireEvent = false;
		PrinterDescriptor descriptor;

		synchronized (this) {
			descriptor = printerDAO.findByLocator(aLocator);
			if (descriptor == null) {
				throw new IllegalArgumentException("can't find printer descriptor: " + aLocator);
			}

			descriptor.setPaused(aPaused);
			printerDAO.update(descriptor);
			fireEvent = true;
		}

		if (fireEvent) {
			resetDeliveryProblemTimeout(descriptor.getPrinterLocator());
			firePrinterUpdated(descriptor, aCause);
		}
	}

	/**
	 * All updates happen under one lock and all events after it. An unknown locator throws partway
	 * through the loop. Printers updated before it stay updated but get no event and no timeout
	 * reset. Events follow HashSet iteration order, not input order, and an empty set does
	 * nothing.
	 */
	public void setPaused(Set<PrinterLocator> aLocators, boolean aPaused, EventCause aCause) throws Exception {
		if (aLocators == null) {
			throw new IllegalArgumentException("printer locator list can't be NULL");
		}

		Set<PrinterDescriptor> updatedDescriptors = new HashSet<PrinterDescriptor>();

		synchronized (this) {
			for (PrinterLocator locator : aLocators) {
				PrinterDescriptor descriptor = printerDAO.findByLocator(locator);
				if (descriptor == null) {
					throw new IllegalArgumentException("can't find printer descriptor: " + locator);
				}

				descriptor.setPaused(aPaused);
				printerDAO.update(descriptor);
				updatedDescriptors.add(descriptor);
			}
		}

		for (PrinterDescriptor descriptor : updatedDescriptors) {
			resetDeliveryProblemTimeout(descriptor.getPrinterLocator());
			firePrinterUpdated(descriptor, aCause);
		}
	}

	public void deletePrinterAndResolveConflicts(PrinterLocator aLocator) throws Exception {
		deletePrinterAndResolveConflicts(aLocator, null);
	}

	/**
	 * Clears conflicts instead of reporting them as deletePrinter does. Under the lock it collects
	 * the queued jobs and the printers redirecting here, and it removes the printer only if both
	 * lists are empty. An unknown locator does nothing and fires no event.
	 */
	public void deletePrinterAndResolveConflicts(PrinterLocator aLocator, EventCause aCause) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		boolean fireEvent = false;
		PrinterDescriptor printer = null;
		List queueItems = new ArrayList();
		List references = new ArrayList();

		synchronized (this) {
			printer = printerDAO.findByLocator(aLocator);
			if (printer != null) {
				if (!queueDAO.isEmpty(aLocator)) {
					queueItems.addAll(queueDAO.iterate(aLocator));
				}

				Iterator it = printerDAO.enumerate().iterator();
				while (it.hasNext()) {
					PrinterDescriptor descriptor = (PrinterDescriptor)it.next();
					if (aLocator.equals(descriptor.getRedirectionLocator())) {
						references.add(descriptor.getPrinterLocator());
					}
				}

				if (queueItems.isEmpty() && references.isEmpty()) {
					printerDAO.remove(aLocator);
					fireEvent = true;
				}
			}
		}

		// abort the queued jobs and drop redirections pointing here, then retry the delete
		if (!queueItems.isEmpty() || !references.isEmpty()) {
			// Aborts go through the spooler's job handler, and each reference reset fires its own
			// printerUpdated events. The recursive call re-reads the queue and references under
			// the lock and deletes only when both are empty. That innermost call fires the delete
			// event, while this call's fireEvent stays false.
			abortJobs(queueItems);
			resetReferences(references);
			deletePrinterAndResolveConflicts(aLocator, aCause);
		}

		if (fireEvent) {
			firePrinterDeleted(printer, aCause);
		}
	}

	public void deletePrinter(PrinterLocator aLocator) throws Exception {
		deletePrinter(aLocator, null);
	}

	/**
	 * A non-empty queue throws NonEmptyQueueDeleteException. Any printer redirecting here throws
	 * ReferencedPrinterDeleteException naming the first such printer in DAO enumeration order. An
	 * unknown locator does nothing silently, and printerDeleted fires only after an actual
	 * removal.
	 */
	public void deletePrinter(PrinterLocator aLocator, EventCause aCause) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		PrinterDescriptor printer = null;

		synchronized (this) {
			printer = printerDAO.findByLocator(aLocator);
			if (printer != null) {
				if (!queueDAO.isEmpty(aLocator)) {
					throw new NonEmptyQueueDeleteException(printer);
				}

				Iterator it = printerDAO.enumerate().iterator();
				while (it.hasNext()) {
					PrinterDescriptor descriptor = (PrinterDescriptor)it.next();
					if (aLocator.equals(descriptor.getRedirectionLocator())) {
						throw new ReferencedPrinterDeleteException(descriptor, printer);
					}
				}

				printerDAO.remove(aLocator);
			}
		}

		if (printer != null) {
			firePrinterDeleted(printer, aCause);
		}
	}

	/**
	 * A null name returns null, whereas lookup by locator throws on null.
	 */
	public PrinterDescriptor findPrinterDescriptorByName(String aName) throws Exception {
		if (aName == null) {
			return null;
		}

		PrinterDescriptor descriptor;
		synchronized (this) {
			descriptor = printerDAO.findByName(aName);
		}
		return descriptor;
	}

	public PrinterDescriptor findPrinterDescriptorByLocator(PrinterLocator aLocator) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("locator  can't be NULL");
		}

		PrinterDescriptor descriptor;
		synchronized (this) {
			descriptor = printerDAO.findByLocator(aLocator);
		}

		return descriptor;
	}

	/**
	 * The list is built under the lock, but each queueSize call takes the lock again on its own.
	 * Sizes may therefore come from different moments, and they are written into the descriptor
	 * objects the DAO handed out.
	 */
	public Collection<PrinterDescriptor> enumerate() throws Exception {
		Collection<PrinterDescriptor> result;

		synchronized (this) {
			result = new ArrayList<PrinterDescriptor>(printerDAO.enumerate());
		}

		for (PrinterDescriptor descriptor : result) {
			descriptor.setQueueSize(queueSize(descriptor.getPrinterLocator()));
		}

		return result;
	}

	public boolean containsInQueue(PrinterLocator aPrinterLocator, JobLocator aJobLocator)
	throws Exception
	{
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		boolean contains;
		synchronized (this) {
			contains = queueDAO.contains(aPrinterLocator, aJobLocator);
		}

		return contains;
	}

	/**
	 * The DAO's collection is returned as it is; no copy is made here.
	 */
	public Collection enumerateQueue(PrinterLocator aPrinterLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		Collection collection;
		synchronized (this) {
			collection = queueDAO.iterate(aPrinterLocator);
		}

		return collection;
	}

	/**
	 * The snapshot and the registration happen under one lock, so no queue change made under that
	 * lock can fall between them. Job events fire after the lock is released, so the new listener
	 * may still receive jobAdded or jobRemoved for a change already reflected in the snapshot.
	 */
	public Collection<JobLocator> addListenerWithQueueSnapshot(PrinterLocator aPrinterLocator
															 , PrinterManagerListenerInt aListener)
	throws Exception
	{
		Collection<JobLocator> result;

		synchronized (this) {
			result = queueDAO.iterate(aPrinterLocator);
			addListener(aListener);
		}

		return result;
	}

	public int queueSize(PrinterLocator aPrinterLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		int size;
		synchronized (this) {
			size = queueDAO.size(aPrinterLocator);
		}

		return size;
	}

	public void addJob(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		// A null or unknown printer throws before queued is set, so nothing is rolled back in that
		// case.
		PrinterDescriptor printer = null;
		boolean queued = false;
		try {
			synchronized (this) {
				printer = printerDAO.findByLocator(aPrinterLocator);
				if (printer == null) {
					throw new RuntimeException("unknown printer: " + aPrinterLocator);
				}

				// A job may sit in a given printer's queue only once. A duplicate throws before
				// anything changes, and the catch below leaves the existing entry in place.
				if (queueDAO.contains(aPrinterLocator, aJobLocator)) {
					throw new RuntimeException("job already in the printer-queue."
								+ "  job: " + aJobLocator + "  printer: " + aPrinterLocator);
				}

				// Set before the add, so a failure in the add, the size read, addQueueMetaData or
				// any listener's jobAdded triggers removeJob. That call removes the entry and
				// fires jobRemoved. For example, if addQueueMetaData throws because the job cannot
				// be loaded, listeners receive jobRemoved without any jobAdded before it.
				queued = true;
				queueDAO.add(aPrinterLocator, aJobLocator);
				int queueSize = queueDAO.size(aPrinterLocator);
				printer.setQueueSize(queueSize);

				// Runs while still holding the lock; its lookup through
				// findPrinterDescriptorByLocator re-enters the monitor.
				addQueueMetaData(aPrinterLocator, aJobLocator);
			}

			fireJobAdded(printer, aJobLocator);
		}
		catch (Exception e) {
			if (queued) {
				removeJob(aPrinterLocator, aJobLocator);
			}

			throw e;
		}
	}

	/**
	 * Points the job's variables at the printer. LOCALQUEUE, JOBPRINTER and SHOWNAME all get the
	 * printer name, and PRINTER_LOCATOR gets the printer ID as a string. SOURCEPATH gets the job
	 * home directory plus the platform separator, so a home of jobs/7 on a system using slashes
	 * becomes jobs/7/. It then writes a history entry and sets the job state to WAITINGFORPRINTER.
	 */
	private void addQueueMetaData(PrinterLocator aPrinterLocator, JobLocator aLocator)
	throws Exception
	{
		Map varMap = new HashMap();
		PrinterDescriptor descriptor = findPrinterDescriptorByLocator(aPrinterLocator);
		String printerName = descriptor.getName();

		varMap.put("LOCALQUEUE", printerName);
		varMap.put("JOBPRINTER", printerName);
		varMap.put("SHOWNAME", printerName);
		varMap.put("PRINTEDPAGES", "0");
		varMap.put("PRINTER_LOCATOR", descriptor.getPrinterLocator().getPrinterID().toString());
		varMap.put("JOBPRINTERFIXED", Boolean.FALSE.toString());
		varMap.put("SOURCEPATH", JobHandlerUtil.getJob(aLocator).getJobHomeDir() + File.separator);

		JobHandlerUtil.setJobVariables(aLocator, varMap);
		JobHandlerUtil.addJobHistoryMessage(aLocator, "transfered to the printer-queue: " + descriptor.getName());
		JobHandlerUtil.setJobState(aLocator, SpoolJob.WAITINGFORPRINTER);
	}

	/**
	 * Page numbers are stored as decimal strings, so 3 and 7 become "3" and "7". Nothing here
	 * checks that aPageFrom is at most aPageTo.
	 */
	private void addPageRangeData(JobLocator aLocator, int aPageFrom, int aPageTo)
	throws Exception
	{
		Map vars = new HashMap();

		vars.put("STARTPAGE", String.valueOf(aPageFrom));
		vars.put("ENDPAGE", String.valueOf(aPageTo));

		JobHandlerUtil.setJobVariables(aLocator, vars);
	}

	/**
	 * An unknown printer throws a RuntimeException. Once the DAO remove and size calls return
	 * without error, the cached queue size is refreshed and listeners get jobRemoved after the
	 * lock is released.
	 */
	public void removeJob(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printer;
		synchronized (this) {
			printer = printerDAO.findByLocator(aPrinterLocator);
			if (printer == null) {
				throw new RuntimeException("unknown printer: " + aPrinterLocator);
			}

			queueDAO.remove(aPrinterLocator, aJobLocator);
			int queueSize = queueDAO.size(aPrinterLocator);
			printer.setQueueSize(queueSize);
		}

		fireJobRemoved(printer, aJobLocator);
	}

	/**
	 * Moves a job from one printer's queue to another's in a single locked step. The job must be
	 * in the source queue and must not be in the target queue, and both printers must exist.
	 */
	private void doRedirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator
			, int aPageFrom, int aPageTo, boolean aCheckJobState)
	throws Exception
	{
		if (aFrom == null) {
			throw new IllegalArgumentException("redirect-from printer locator can't be NULL");
		}

		if (aTo == null) {
			throw new IllegalArgumentException("redirect-to printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printerFrom;
		PrinterDescriptor printerTo;

		synchronized (this) {
			printerFrom = printerDAO.findByLocator(aFrom);
			if (printerFrom == null) {
				throw new RuntimeException("unknown source-printer: " + aFrom);
			}

			printerTo = printerDAO.findByLocator(aTo);
			if (printerTo == null) {
				throw new RuntimeException("unknown target-printer: " + aTo);
			}

			if (!queueDAO.contains(aFrom, aJobLocator)) {
				throw new RuntimeException("job not in the source-printer queue."
								+ "  job: " + aJobLocator + "  printer: " + aFrom);
			}

			if (queueDAO.contains(aTo, aJobLocator)) {
				throw new RuntimeException("job already in the target-printer queue."
								+ "  job: " + aJobLocator + "  printer: " + aTo);
			}

			// Only redirectJob passes true. Items that getNextItemToProcess marked scheduled, or
			// that setItemProcessed marked processed, then refuse to move. redirectJobLocal moves
			// them anyway.
			if (aCheckJobState) {
				Object state = queueDAO.getProperty(aFrom, aJobLocator, QUEUE_ITEM_STATE_KEY);
				if (QUEUE_ITEM_SCHEDULED_VALUE.equals(state)) {
					throw new QueueJobScheduledException(aFrom, aJobLocator);
				}

				if (QUEUE_ITEM_PROCESSED_VALUE.equals(state)) {
					throw new QueueJobProcessedException(aFrom, aJobLocator);
				}
			}

			// The order is remove from the source, add to the target, then page range, then
			// metadata. The metadata step names the target printer and sets the job state to
			// WAITINGFORPRINTER. Nothing is undone if a later step throws, and no events fire in
			// that case.
			queueDAO.remove(aFrom, aJobLocator);

			int fromQueueSize = queueDAO.size(aFrom);
			printerFrom.setQueueSize(fromQueueSize);

			queueDAO.add(aTo, aJobLocator);

			int toQueueSize = queueDAO.size(aTo);
			printerTo.setQueueSize(toQueueSize);

			addPageRangeData(aJobLocator, aPageFrom, aPageTo);
			addQueueMetaData(aTo, aJobLocator);
		}

		// Listeners see the removal from the source before the addition to the target.
		fireJobRemoved(printerFrom, aJobLocator);
		fireJobAdded(printerTo, aJobLocator);
	}

	public void redirectJobLocal(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator
			, int aPageFrom, int aPageTo)
	throws Exception
	{
		doRedirectJob(aFrom, aTo, aJobLocator, aPageFrom, aPageTo, false);
	}

	public void redirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator
							, int aPageFrom, int aPageTo)
	throws Exception
	{
		doRedirectJob(aFrom, aTo, aJobLocator, aPageFrom, aPageTo, true);
	}

	/**
	 * An unknown printer throws IllegalArgumentException here, whereas addJob throws a plain
	 * RuntimeException. An event fires only when the DAO reports a move, and it carries the old
	 * and new index the DAO returns. moveJobDown, moveJobTop and moveJobBottom follow the same
	 * pattern.
	 */
	public void moveJobUp(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printer;
		MoveResult result;
		synchronized (this) {
			printer = printerDAO.findByLocator(aPrinterLocator);
			if (printer == null) {
				throw new IllegalArgumentException("unknown printer: " + aPrinterLocator);
			}

			result = queueDAO.moveUp(aPrinterLocator, aJobLocator);
		}

		if (result.isMoved()) {
			fireJobIndexUpdated(printer, aJobLocator, result.getOldIndex(), result.getNewIndex());
		}
	}


	public void moveJobDown(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printer;
		MoveResult result;
		synchronized (this) {
			printer = printerDAO.findByLocator(aPrinterLocator);
			if (printer == null) {
				throw new IllegalArgumentException("unknown printer: " + aPrinterLocator);
			}

			result = queueDAO.moveDown(aPrinterLocator, aJobLocator);
		}


		if (result.isMoved()) {
			fireJobIndexUpdated(printer, aJobLocator, result.getOldIndex(), result.getNewIndex());
		}
	}

	public void moveJobTop(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printer;
		MoveResult result;
		synchronized (this) {
			printer = printerDAO.findByLocator(aPrinterLocator);
			if (printer == null) {
				throw new IllegalArgumentException("unknown printer: " + aPrinterLocator);
			}
			result = queueDAO.moveTop(aPrinterLocator, aJobLocator);
		}

		if (result.isMoved()) {
			fireJobIndexUpdated(printer, aJobLocator, result.getOldIndex(), result.getNewIndex());
		}
	}

	public void moveJobBottom(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
		if (aPrinterLocator == null) {
			throw new IllegalArgumentException("printer locator can't be NULL");
		}

		if (aJobLocator == null) {
			throw new IllegalArgumentException("job locator can't be NULL");
		}

		PrinterDescriptor printer;
		MoveResult result;
		synchronized (this) {
			printer = printerDAO.findByLocator(aPrinterLocator);
			if (printer == null) {
				throw new IllegalArgumentException("unknown printer: " + aPrinterLocator);
			}

			result = queueDAO.moveBottom(aPrinterLocator, aJobLocator);
		}

		if (result.isMoved()) {
			fireJobIndexUpdated(printer, aJobLocator, result.getOldIndex(), result.getNewIndex());
		}
	}

	public void addListener(PrinterManagerListenerInt aListener) {
		synchronized (listeners) {
			listeners.add(aListener);
		}
	}

	public void removeListener(PrinterManagerListenerInt aListener) {
		synchronized (listeners) {
			listeners.remove(aListener);
		}
	}

	/**
	 * Callbacks iterate over this copy, so a listener may register or unregister during a callback
	 * without disturbing the loop in progress.
	 */
	private List<PrinterManagerListenerInt> getListeners() {
		ArrayList list;
		synchronized (listeners) {
			list = new ArrayList<PrinterManagerListenerInt>(listeners);
		}
		return list;
	}

	public void addImportListener(PrintersImportListener aListener) {
		synchronized (importListeners) {
			importListeners.add(aListener);
		}
	}

	public void removeImportListener(PrintersImportListener aListener) {
		synchronized (importListeners) {
			importListeners.remove(aListener);
		}
	}

	private List<PrintersImportListener> getImportListeners() {
		ArrayList list;
		synchronized (importListeners) {
			list = new ArrayList<PrintersImportListener>(importListeners);
		}
		return list;
	}

	/**
	 * Cause-aware listeners receive the cause, which may be null. Plain listeners get the call
	 * without it.
	 */
	private void firePrinterCreated(PrinterDescriptor aDescriptor, EventCause aCause) {
		for (PrinterManagerListenerInt listener : getListeners()) {
			if (listener instanceof CauseAwarePrinterManagerListener) {
				((CauseAwarePrinterManagerListener)listener).printerCreated(aDescriptor, aCause);
			}
			else {
				listener.printerCreated(aDescriptor);
			}
		}
	}

	/**
	 * Refreshes the queue size before notifying. That refresh takes this monitor, which is why the
	 * method can throw. Callers invoke it only after releasing the lock.
	 */
	private void firePrinterUpdated(PrinterDescriptor aDescriptor, EventCause aCause) throws Exception {
		aDescriptor.setQueueSize(queueSize(aDescriptor.getPrinterLocator()));

		for (PrinterManagerListenerInt listener : getListeners()) {
			if (listener instanceof CauseAwarePrinterManagerListener) {
				((CauseAwarePrinterManagerListener)listener).printerUpdated(aDescriptor, aCause);
			}
			else {
				listener.printerUpdated(aDescriptor);
			}
		}
	}

	private void firePrinterDeleted(PrinterDescriptor aDescriptor, EventCause aCause) {
		for (PrinterManagerListenerInt listener : getListeners()) {
			if (listener instanceof CauseAwarePrinterManagerListener) {
				((CauseAwarePrinterManagerListener)listener).printerDeleted(aDescriptor, aCause);
			}
			else {
				listener.printerDeleted(aDescriptor);
			}
		}
	}

	/**
	 * Job events carry no cause and go to every listener through the plain interface.
	 */
	private void fireJobAdded(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
		Iterator it = getListeners().iterator();
		while (it.hasNext()) {
			((PrinterManagerListenerInt)it.next()).jobAdded(aPrinterLocator, aJobLocator);
		}
	}

	private void fireJobRemoved(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
		Iterator it = getListeners().iterator();
		while (it.hasNext()) {
			((PrinterManagerListenerInt)it.next()).jobRemoved(aPrinterLocator, aJobLocator);
		}
	}

	private void fireJobIndexUpdated(PrinterDescriptor aPrinterLocator, JobLocator aJob
			, int aOldIndex, int aNewIndex)
	{
		Iterator it = getListeners().iterator();
		while (it.hasNext()) {
			((PrinterManagerListenerInt)it.next()).jobIndexUpdated(aPrinterLocator, aJob, aOldIndex, aNewIndex);
		}
	}

	/**
	 * Each job is aborted through the spooler singleton's job handler. The first exception stops
	 * the loop, so the jobs after it are not aborted.
	 */
	private void abortJobs(Collection aLocators) throws Exception {
		Iterator it = aLocators.iterator();
		while (it.hasNext()) {
			Spooler.getSpoolerInstance().getJobHandler().abortJob((JobLocator)it.next());
		}
	}

	/**
	 * Clears the redirected flag first and then the target. Each call takes the lock, resets the
	 * delivery-problem timeout and fires its own printerUpdated, so each referencing printer
	 * produces two update events.
	 */
	private void resetReferences(Collection aLocators) throws Exception {
		Iterator it = aLocators.iterator();
		while (it.hasNext()) {
			PrinterLocator locator = (PrinterLocator)it.next();
			setRedirected(locator, false);
			redirectPrinter(locator, null);
		}
	}

	/**
	 * For example, a paused printer is on hold, and so is a redirected printer with a null target.
	 * A printer that is redirected to a target and not paused is not on hold.
	 */
	private boolean isHoldOn(PrinterDescriptor aDescriptor) {
		return aDescriptor.isPaused()
			|| (aDescriptor.isRedirected() && (aDescriptor.getRedirectionLocator() == null));
	}

	/**
	 * Returns the next queued job to hand out, or null, and marks it scheduled under the same
	 * lock. An unknown printer throws a RuntimeException.
	 */
	public JobLocator getNextItemToProcess(PrinterLocator aLocator) throws Exception {
		Object nextItem = null;

		synchronized (this) {
			PrinterDescriptor descriptor = printerDAO.findByLocator(aLocator);
			if (descriptor == null) {
				throw new RuntimeException("unknown printer: " + aLocator);
			}

			boolean searchNextItem = true;
			// Management-driver printers are scanned only when they are not on hold and are
			// redirected to a target. Such a printer that is not redirected never yields an item.
			if (descriptor.getDriverDescriptor() instanceof ManagementPrinterDriverDescriptor) {
				searchNextItem = false;
				if (!isHoldOn(descriptor)) {
					if (descriptor.isRedirected() && (descriptor.getRedirectionLocator() != null)) {
						searchNextItem = true;
					}
				}
			}
			else if (isHoldOn(descriptor)) {
				JobLocator locator = (JobLocator)queueDAO.peek(aLocator);
				SpoolJob job = JobHandlerUtil.getJob(locator);

				if (descriptor.getDriverDescriptor() instanceof OMS2OMSPrinterDriverDescriptor) {
					String value = job != null
						? job.getVar("O2O_TRANSFERED")
						: null;

					if ((job != null) && ("true".equalsIgnoreCase(value))) {
						searchNextItem = false;

						if (log.isDebugEnabled()) {
							log.debug("printer[oms2oms] HOLDON and top job has o2o-transfer-key='true'"
									+ " -> skip queue scan."
									+ "  printer: " + aLocator + "  job: " + locator);
						}
					}
				}

				if ((job != null) && (SpoolJob.PRINTERHOLDON.equals(job.getState()))) {
					searchNextItem = false;

					if (log.isDebugEnabled()) {
						log.debug("printer HOLDON and top job in PRINTERHOLDON state -> skip queue scan."
								+ "   printer: " + aLocator + "  job: " + locator);
					}
				}
			}

			// Picks the first item in queue order whose state is neither scheduled nor processed
			// and marks it scheduled inside the lock. Concurrent callers therefore never receive
			// the same item. For example, states [scheduled, null, null] return the second item.
			// If every item is scheduled or processed, null is returned.
			if (searchNextItem) {
				Iterator it = queueDAO.iterate(aLocator).iterator();
				while (it.hasNext() && (nextItem == null)) {
					Object item = it.next();
					Object state = queueDAO.getProperty(aLocator, item, QUEUE_ITEM_STATE_KEY);

					if ((!QUEUE_ITEM_SCHEDULED_VALUE.equals(state))
							&& (!QUEUE_ITEM_PROCESSED_VALUE.equals(state)))
					{
						queueDAO.setProperty(aLocator, item, QUEUE_ITEM_STATE_KEY
											, QUEUE_ITEM_SCHEDULED_VALUE);
						nextItem = item;
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("get-next-item-to-process   printer: " + aLocator + " -> " + nextItem);
		}

		return (JobLocator)nextItem;
	}

	/**
	 * Passing true marks the item processed. Passing false clears the state to null, which makes
	 * the item eligible again in getNextItemToProcess. A job not in the queue is ignored silently.
	 */
	public void setItemProcessed(PrinterLocator aPrinterLocator, JobLocator aJobLocator, boolean aProcessed)
	throws Exception
	{
		synchronized (this) {
			if (queueDAO.contains(aPrinterLocator, aJobLocator)) {
				Object key = aProcessed
					? QUEUE_ITEM_PROCESSED_VALUE
					: null;

				if (log.isDebugEnabled()) {
					log.debug("set-item-processed   printer: " + aPrinterLocator
							+ " job: " + aJobLocator + "  processed: " + aProcessed);
				}

				queueDAO.setProperty(aPrinterLocator, aJobLocator, QUEUE_ITEM_STATE_KEY, key);
			}
		}
	}

	/**
	 * Delegates straight to the dispatcher without taking this monitor.
	 */
	public void resetDeliveryProblemTimeout(PrinterLocator aLocator) {
		queueDispatcher.resetDeliveryProblemTimeout(aLocator);
	}

	//----- 'PrinterDescriptorFinderInt' / 'PrinterManager' implementation

	public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception {
		// This manager is passed as the finder to RedirectionLoopFinder, so its lookups arrive
		// here. Like findPrinterDescriptorByLocator, a null locator throws
		// IllegalArgumentException.
		return findPrinterDescriptorByLocator(aLocator);
	}
}

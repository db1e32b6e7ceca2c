/*
 * Base class for printer-manager listeners that need the event cause. The cause-taking create,
 * update and delete methods and the job notifications do nothing, so subclasses override only what
 * they use. The cause-less printer variants are final and always throw
 * UnsupportedOperationException.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.EventCause;

/**
 * adapter class (dummy)
 * 
 * 
 */
public abstract class CauseAwarePrinterManagerListener implements PrinterManagerListenerInt {

	private static final String NOT_SUPPORTED_MESSAGE = "calls without event cause are not supported";

	/**
	 * ctor
	 */
	public CauseAwarePrinterManagerListener() {
	}

	public void printerCreated(PrinterDescriptor aDescriptor, EventCause aCause) {
	}

	public void printerUpdated(PrinterDescriptor aDescriptor, EventCause aCause) {
	}

	public void printerDeleted(PrinterDescriptor aDescriptor, EventCause aCause) {
	}

	@Override
	public void jobAdded(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
	}

	@Override
	public void jobRemoved(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
	}

	@Override
	public void jobIndexUpdated(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
	}

	/**
	 * Final so subclasses cannot re-enable this form; any caller that omits the EventCause gets an
	 * exception instead of a silent no-op.
	 */
	@Override
	public final void printerCreated(PrinterDescriptor aDescriptor) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
	}

	@Override
	public final void printerUpdated(PrinterDescriptor aDescriptor) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
	}

	@Override
	public final void printerDeleted(PrinterDescriptor aDescriptor) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
	}

}

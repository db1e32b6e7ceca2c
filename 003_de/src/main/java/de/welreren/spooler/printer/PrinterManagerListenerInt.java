/*
 * Callbacks for printer and job-queue changes; PrinterQueueDispatcher reacts to them, while
 * PrinterManagerListenerAdapter gives empty bodies so a subclass can override only what it needs.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

/**
 * PrinterManagerListenerInt
 *
 */
public interface PrinterManagerListenerInt {

    public void printerCreated(PrinterDescriptor aDescriptor);

    public void printerUpdated(PrinterDescriptor aDescriptor);

    public void printerDeleted(PrinterDescriptor aDescriptor);

    public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator);

    public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator);

    /**
     * Reports a job's old and new position in the printer's queue; PrinterQueueDispatcher ignores
     * this event.
     */
    public void jobIndexUpdated(PrinterDescriptor aDescriptor,
                                JobLocator aJobLocator,
                                int aOldIndex,
                                int aNewIndex);

}

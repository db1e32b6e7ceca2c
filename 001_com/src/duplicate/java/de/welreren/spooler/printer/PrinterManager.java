/*
 * Defines the spooler's printer registry: creating, updating, redirecting, pausing and deleting
 * printers, looking them up, and keeping each printer's job queue and its order. Most mutators
 * come in pairs, an abstract form and a default overload that also takes an EventCause. The
 * command processors shown here call only the forms without an EventCause. Queue methods take a
 * printer locator plus a job locator. The redirect-job methods carry a maximum and a current
 * redirection count through each call.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.EventCause;

import java.util.Collection;
import java.util.Set;

public interface PrinterManager {
    public void start() throws Exception;

    public void stop();

    PrinterLocator createPrinter(PrinterDescriptor thePrinterDescriptor) throws Exception;

    /**
     * Like every EventCause overload in this interface, the default body throws
     * UnsupportedOperationException and does not fall back to the one-argument createPrinter, so
     * an implementation must override it before any caller switches to this form.
     */
    default PrinterLocator createPrinter(PrinterDescriptor thePrinterDescriptor, EventCause aCause) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    void updatePrinter(PrinterDescriptor thePrinterDescriptor) throws Exception;

    default void updatePrinter(PrinterDescriptor thePrinterDescriptor, EventCause aCause) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * RedirectPrinter_CMD_Processor passes the command's redirect-from locator first and its
     * redirect-to locator second.
     */
    void redirectPrinter(PrinterLocator theDirectedPrinter, PrinterLocator aRedirectedPrinter) throws Exception;

    default void redirectPrinter(PrinterLocator theDirectedPrinter, PrinterLocator aRedirectedPrinter,
            EventCause aCause) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    void setRedirected(PrinterLocator aPrinterLocator, boolean isRedirected) throws Exception;

    default void setRedirected(PrinterLocator aPrinterLocator, boolean isRedirected, EventCause aCause)
            throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Callers pass null to clear the printer's message, as GetPrinterDisplayInfo_CMD_Processor
     * does before it refreshes the display info.
     */
    void setDisplayMessage(PrinterLocator aPrinterLocator, String aMessage) throws Exception;

    default void setDisplayMessage(PrinterLocator aPrinterLocator, String aMessage, EventCause aCause)
            throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    void setPaused(PrinterLocator aPrinterLocator, boolean isPaused) throws Exception;

    default void setPaused(PrinterLocator aPrinterLocator, boolean isPaused, EventCause aCause) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * This bulk form has no counterpart without a cause, unlike the other EventCause overloads, so
     * pausing a set of printers works only on an implementation that overrides this default.
     */
    default void setPaused(Set<PrinterLocator> aPrinterLocators, boolean isPaused, EventCause aCause)
            throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * deletes the printer and removes it as redirection target from any printer
     * that redirects to the printer that will be deleted.
     */
    void deletePrinterAndResolveConflicts(PrinterLocator theDeletedPrinter) throws Exception;

    default void deletePrinterAndResolveConflicts(PrinterLocator theDeletedPrinter, EventCause aCause)
            throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    void deletePrinter(PrinterLocator thePrinterLocator) throws Exception;

    default void deletePrinter(PrinterLocator thePrinterLocator, EventCause aCause) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Returns the printer descriptor for the given printer name.
     */
    PrinterDescriptor findPrinterDescriptorByName(String thePrinterName) throws Exception;

    /**
     * GetPrinterInfo_CMD_Processor reads a null result as a printer that was deleted in the
     * meantime and then sends no reply.
     */
    PrinterDescriptor findPrinterDescriptorByLocator(PrinterLocator aLocator) throws Exception;

    /**
     * The result is a raw Collection. DeleteAllPrinters_CMD_Processor casts each element to
     * PrinterDescriptor, so an element of any other type makes that cast fail.
     */
    Collection enumerate() throws Exception;

    boolean containsInQueue(PrinterLocator thePrinterLocator, JobLocator theJobLocator) throws Exception;

    Collection enumerateQueue(PrinterLocator thePrinterLocator) throws Exception;

    int queueSize(PrinterLocator thePrinterLocator) throws Exception;

    void addJob(PrinterLocator thePrinterLocator, JobLocator theJobLocator) throws Exception;

    void removeJob(PrinterLocator thePrinterLocator, JobLocator theJobLocator) throws Exception;

    void redirectJobLocal(PrinterLocator theFromPrinterLocator, PrinterLocator theToPrinterLocator,
            JobLocator aJobLocator, int aMaxRedirectionCount, int aCurrentRedirectionCount) throws Exception;

    void redirectJob(PrinterLocator theFromPrinterLocator, PrinterLocator theToPrinterLocator,
            JobLocator theMovedJob, int aMaxRedirectionCount, int aCurrentRedirectionCount) throws Exception;

    void moveJobUp(PrinterLocator thePrinterLocator, JobLocator theMovedJob) throws Exception;

    void moveJobDown(PrinterLocator thePrinterLocator, JobLocator theMovedJob) throws Exception;

    /**
     * Moves the given job at position zero.
     */
    void moveJobTop(PrinterLocator thePrinterLocator, JobLocator theMovedJob) throws Exception;

    /**
     * Moves the given job at the end of the printers queue.
     */
    void moveJobBottom(PrinterLocator thePrinterLocator, JobLocator theMovedJob) throws Exception;

    void addListener(PrinterManagerListenerInt aListener);

    void removeListener(PrinterManagerListenerInt aListener);

    void addImportListener(PrintersImportListener aListener);

    void removeImportListener(PrintersImportListener aListener);

    JobLocator getNextItemToProcess(PrinterLocator theForPrinter) throws Exception;

    void setItemProcessed(PrinterLocator theForPrinter, JobLocator theProcessedJob, boolean aSuccessfulFlag)
            throws Exception;

    void resetDeliveryProblemTimeout(PrinterLocator theForPrinter);

    PrinterDescriptor findByLocator(PrinterLocator theFromPrinter) throws Exception;

    int getCurrentActivePrintProcesses();

    int getMaxActivePrintProcesses();
}

/*
 * Declares the operations on printers and their job queues. These cover creating, updating,
 * redirecting, pausing and deleting printers; looking printers up by name or locator; and adding,
 * removing, redirecting and reordering queued jobs. It also covers listener registration and
 * counts of active print processes. Several operations come in two forms: an abstract one and one
 * that also takes an EventCause. PrinterImporter uses enumerate, findPrinterDescriptorByName,
 * createPrinter, updatePrinter, deletePrinterAndResolveConflicts and redirectPrinter.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.EventCause;

import java.util.Collection;
import java.util.Set;

public interface PrinterManager {

  void start() throws Exception;
  void stop();
  PrinterLocator createPrinter(PrinterDescriptor aDescriptor) throws Exception;
  /**
   * Each EventCause form has a default body that throws UnsupportedOperationException, so it works
   * only where an implementation overrides it. The matching form without a cause is abstract and
   * must always be implemented.
   */
  default PrinterLocator createPrinter(PrinterDescriptor aDescriptor, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void updatePrinter(PrinterDescriptor aDescriptor) throws Exception;
  default void updatePrinter(PrinterDescriptor aDescriptor, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws Exception;
  default void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void setRedirected(PrinterLocator aLocator, boolean aRedirected) throws Exception;
  default void setRedirected(PrinterLocator aLocator, boolean aRedirected, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void setDisplayMessage(PrinterLocator aLocator, String aMessage) throws Exception;
  default void setDisplayMessage(PrinterLocator aLocator, String aMessage, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void setPaused(PrinterLocator aLocator, boolean aPaused) throws Exception;
  default void setPaused(PrinterLocator aLocator, boolean aPaused, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Bulk pausing has no form without an EventCause, so it is unsupported unless an implementation
   * overrides it.
   */
  default void setPaused(Set<PrinterLocator> aLocators, boolean aPaused, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * PrinterImporter catches NonEmptyQueueDeleteException from this call and moves on to the next
   * printer. Any other exception ends its import.
   */
  void deletePrinterAndResolveConflicts(PrinterLocator aLocator) throws Exception;
  default void deletePrinterAndResolveConflicts(PrinterLocator aLocator, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  void deletePrinter(PrinterLocator aLocator) throws Exception;
  default void deletePrinter(PrinterLocator aLocator, EventCause aCause) throws Exception {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * PrinterImporter treats a null result as meaning no printer has that name, and then creates
   * one.
   */
  PrinterDescriptor findPrinterDescriptorByName(String aName) throws Exception;
  PrinterDescriptor findPrinterDescriptorByLocator(PrinterLocator aLocator) throws Exception;
  /**
   * PrinterImporter takes its "before" count from the size of this collection, and deletes from
   * the same collection when asked to.
   */
  Collection<PrinterDescriptor> enumerate() throws Exception;

  boolean containsInQueue(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  Collection enumerateQueue(PrinterLocator aLocator) throws Exception;
  int queueSize(PrinterLocator aLocator) throws Exception;

  void addJob(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  void removeJob(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  void redirectJobLocal(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJob, int aPosition, int aPriority) throws Exception;
  void redirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJob, int aPosition, int aPriority) throws Exception;

  void moveJobUp(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  void moveJobDown(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  void moveJobTop(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  void moveJobBottom(PrinterLocator aLocator, JobLocator aJob) throws Exception;
  
  /**
   * Printer listeners and import listeners are registered separately through their own add and
   * remove pairs.
   */
  void addListener(PrinterManagerListenerInt aListener);
  void removeListener(PrinterManagerListenerInt aListener);

  void addImportListener(PrintersImportListener aListener);
  void removeImportListener(PrintersImportListener aListener);

  JobLocator getNextItemToProcess(PrinterLocator aLocator) throws Exception;
  void setItemProcessed(PrinterLocator aLocator, JobLocator aJob, boolean aProcessed) throws Exception;
  void resetDeliveryProblemTimeout(PrinterLocator aLocator);

  PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception;

  int getCurrentActivePrintProcesses();
  int getMaxActivePrintProcesses();
  
}

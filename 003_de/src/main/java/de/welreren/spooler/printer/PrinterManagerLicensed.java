package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * decorator to control printers license issues.
 * 
 * PrinterManagerLicensed
 *
 */
public class PrinterManagerLicensed implements PrinterManager {
    
    /**
     * Logging
     */
    private final static Logger log 
        = Logger.getLogger("spooler.printer.printer-manager-licensed");
    
    
    /**
     * constructor dependencies
     */
    private PrinterManager target;
    /**
     * Held for a printer limit, but no line of this class reads or writes it, so the count of
     * entries in licensedPrinters is not capped here.
     */
    private int             maxLicensedPrinters;
    
    
    /**
     * internal data
     */
    private Set<PrinterLocator> licensedPrinters;
    
    
    /**
     * dependency injection: (container) configuration.
     * 
     */
    public void setTarget(PrinterManager aPrinterManager) {
        // Every delegating method dereferences target, so this must run before start() or any
        // other call, otherwise they fail with a NullPointerException.
        target = aPrinterManager;
    }
    
    
    /**
     * - init internal data.
     * - start dependent components.
     * 
     * @throws Exception component start failure
     */
    @Override
    public synchronized void start() throws Exception {
        // The target starts before the license set exists. If target.start() throws,
        // licensedPrinters stays null and the license helpers would fail on a later call.
        target.start();
        // A new empty set on every start drops all grants from an earlier run, so after a restart
        // no printer counts as licensed until it is granted again.
        licensedPrinters = new HashSet<PrinterLocator>();
        log.info("started");
    }
    
    
    /**
     * stop all dependent components.
     *
     */
    @Override
    public void stop() {
        // Only the target is stopped. The license set is left as it is and is replaced on the next
        // start().
        target.stop();
        log.info("stopped");
    }
    
    
    /**
     * inquiry about license of printer.
     * 
     * @param aPrinterLocator
     * @return true - printer is licensed
     *         false - lacks the license for this printer
     */
    private synchronized boolean isLicensed(PrinterLocator aPrinterLocator) {
        // Membership depends on PrinterLocator equality and hashing. Two locators for the same
        // printer match only if their equals and hashCode agree.
        return licensedPrinters.contains(aPrinterLocator);
    }
    
    
    /**
     * grant license for printer.
     * 
     * @param aPrinter printer to grant license for
     */
    private synchronized void grantLicense(PrinterLocator aPrinter) {
        // Adding a printer that is already licensed leaves the set unchanged, so a duplicate grant
        // does not take another slot.
        licensedPrinters.add(aPrinter);
    }
    
    
    /**
     * remove printer license
     * 
     * @param aPrinter printer to dismiss license for
     */
    private synchronized void dismissLicense(PrinterLocator aPrinter) {
        // Removing a printer that was never licensed does nothing and does not throw.
        licensedPrinters.remove(aPrinter); 
    }

    
    /**
     * if printer is not licensed throw exception with printer name.
     * 
     * @param aPrinter printer to check license for
     * @throws Exception if printer is not licensed
     */
    private void checkLicense(PrinterLocator aPrinter) throws Exception {
        // The license test is synchronized, but the lookup and throw below are not, so the license
        // state can change between the test and the message.
        if (!isLicensed(aPrinter)) {
            // The descriptor is used only to put the printer name in the message. The lookup goes
            // through this decorator to the target.
            PrinterDescriptor d = this.findByLocator(aPrinter);
            String message = "license limitation: can not access printer ";
            // If the target has no descriptor for the locator, the message uses the locator's
            // string form instead of the printer name.
            message = (d != null)    
                    ? message + d.getName()
                    : message + aPrinter;
            // An unchecked exception is thrown even though the method declares Exception, so
            // callers that catch only checked exceptions will not catch it.
            throw new RuntimeException(message);
        }
    }
  
    
    /**
     * delegates to target
     * 
     * @param aDescriptor
     * @return identifier of added printer (instance lives in targets pool)
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#createPrinter(de.welreren.spooler.printer.PrinterDescriptor)
     */
    @Override
    public PrinterLocator createPrinter(PrinterDescriptor aDescriptor) throws Exception {
        // No license is checked or granted on create. The new printer's locator is returned from
        // the target unchanged.
        return target.createPrinter(aDescriptor);
    }


    /**
     * delegates to target
     * 
     * @param aLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#deletePrinter(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public void deletePrinter(PrinterLocator aLocator) throws Exception {
        // The license entry for a deleted printer is not removed here and stays in
        // licensedPrinters.
        target.deletePrinter(aLocator);
    }

    
    /**
     * delegates to target
     * 
     * @param aLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#deletePrinterAndResolveConflicts(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public void deletePrinterAndResolveConflicts(PrinterLocator aLocator) throws Exception {
        target.deletePrinterAndResolveConflicts(aLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#addJob(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void addJob(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        // Jobs are passed through without checkLicense, so adding a job does not depend on license
        // state in this class.
        target.addJob(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#removeJob(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void removeJob(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        target.removeJob(aPrinterLocator, aJobLocator);
    }
    
    
    /**
     * delegates to target
     * 
     * @param aFrom
     * @param aTo
     * @param aJobLocator
     * @param aPageFrom
     * @param aPageTo
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#redirectJob(de.welreren.spooler.printer.PrinterLocator, de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator, int, int)
     */
    @Override
    public void redirectJob(PrinterLocator aFrom,
                            PrinterLocator aTo,
                            JobLocator aJobLocator,
                            int aPageFrom,
                            int aPageTo) throws Exception {
        // Both the source and destination printers go to the target without a license check.
        target.redirectJob(aFrom, aTo, aJobLocator, aPageFrom, aPageTo);
    }

    /**
     * delegates to target
     * 
     * @param aFrom
     * @param aTo
     * @param aJobLocator
     * @param aPageFrom
     * @param aPageTo
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#redirectJobLocal(de.welreren.spooler.printer.PrinterLocator, de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator, int, int)
     */
    @Override
    public void redirectJobLocal(PrinterLocator aFrom,
                                 PrinterLocator aTo,
                                 JobLocator aJobLocator,
                                 int aPageFrom,
                                 int aPageTo) throws Exception {
        target.redirectJobLocal(aFrom, aTo, aJobLocator, aPageFrom, aPageTo);
    }


    /**
     * delegates to target
     * 
     * @param aLocator
     * @return job locator of next item
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#getNextItemToProcess(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public JobLocator getNextItemToProcess(PrinterLocator aLocator) throws Exception {
        // Callers such as the queue dispatcher get the next job straight from the target, with no
        // license filter.
        return target.getNextItemToProcess(aLocator);
    }


    /**
     * delegates to target
     * 
     * @param aListener
     *  
     * @see de.welreren.spooler.printer.PrinterManager#addListener(de.welreren.spooler.printer.PrinterManagerListenerInt)
     */
    @Override
    public void addListener(PrinterManagerListenerInt aListener) {
        target.addListener(aListener);
    }

    
    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @return true  job contained in printers queue
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#containsInQueue(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public boolean containsInQueue(PrinterLocator aPrinterLocator,
                                   JobLocator aJobLocator) throws Exception {
        return target.containsInQueue(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @return enumeration of printers
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#enumerate()
     */
    @Override
    public Collection enumerate() throws Exception {
        return target.enumerate();
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @return enumeration of printers job queue.
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#enumerateQueue(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public Collection enumerateQueue(PrinterLocator aPrinterLocator) throws Exception {
        return target.enumerateQueue(aPrinterLocator);
    }


    /**
     * delegates to target
     * 
     * @param aLocator
     * @return printer descriptor for locator.
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#findByLocator(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception {
        // checkLicense calls this method to build its message, so it must itself stay free of
        // license checks, or an unlicensed printer would recurse.
        return target.findByLocator(aLocator);
    }

    
    /**
     * delegates to target
     * 
     * @param aLocator
     * @return descriptor for locator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#findPrinterDescriptorByLocator(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public PrinterDescriptor findPrinterDescriptorByLocator(PrinterLocator aLocator) throws Exception {
        return target.findPrinterDescriptorByLocator(aLocator);
    }


    /**
     * delegates to target
     * 
     * @param aName
     * @return descriptor with name
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#findPrinterDescriptorByName(java.lang.String)
     */
    @Override
    public PrinterDescriptor findPrinterDescriptorByName(String aName) throws Exception {
        return target.findPrinterDescriptorByName(aName);
    }



    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#moveJobBottom(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void moveJobBottom(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        target.moveJobBottom(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#moveJobDown(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void moveJobDown(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        target.moveJobDown(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#moveJobTop(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void moveJobTop(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        target.moveJobTop(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#moveJobUp(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator)
     */
    @Override
    public void moveJobUp(PrinterLocator aPrinterLocator, JobLocator aJobLocator) throws Exception {
        target.moveJobUp(aPrinterLocator, aJobLocator);
    }


    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @return size of printers queue
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#queueSize(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public int queueSize(PrinterLocator aPrinterLocator) throws Exception {
        return target.queueSize(aPrinterLocator);
    }


    /**
     * delegates to target
     * 
     * @param aFrom
     * @param aTo
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#redirectPrinter(de.welreren.spooler.printer.PrinterLocator, de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws Exception {
        target.redirectPrinter(aFrom, aTo);
    }


    /**
     * delegates to target
     * 
     * @param aListener
     * 
     * @see de.welreren.spooler.printer.PrinterManager#removeListener(de.welreren.spooler.printer.PrinterManagerListenerInt)
     */
    @Override
    public void removeListener(PrinterManagerListenerInt aListener) {
        target.removeListener(aListener);
    }


    /**
     * delegates to target
     * 
     * @param aLocator
     * 
     * @see de.welreren.spooler.printer.PrinterManager#resetDeliveryProblemTimeout(de.welreren.spooler.printer.PrinterLocator)
     */
    @Override
    public void resetDeliveryProblemTimeout(PrinterLocator aLocator) {
        target.resetDeliveryProblemTimeout(aLocator);
    }

    
    /**
     * delegates to target
     * 
     * @param aLocator
     * @param aMessage
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#setDisplayMessage(de.welreren.spooler.printer.PrinterLocator, java.lang.String)
     */
    @Override
    public void setDisplayMessage(PrinterLocator aLocator, String aMessage) throws Exception {
        target.setDisplayMessage(aLocator, aMessage);
    }

    
    /**
     * delegates to target
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     * @param aProcessed
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#setItemProcessed(de.welreren.spooler.printer.PrinterLocator, com.lh.spooler.JobLocator, boolean)
     */
    @Override
    public void setItemProcessed(PrinterLocator aPrinterLocator,
                                 JobLocator aJobLocator,
                                 boolean aProcessed) throws Exception {
        // Completion state goes to the target unchanged. The queue dispatcher reports finished
        // processes through this call.
        target.setItemProcessed(aPrinterLocator, aJobLocator, aProcessed);
    }
    
    
    /**
     * delegates to target
     * 
     * @param aLocator
     * @param aPaused
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#setPaused(de.welreren.spooler.printer.PrinterLocator, boolean)
     */
    @Override
    public void setPaused(PrinterLocator aLocator, boolean aPaused) throws Exception {
        target.setPaused(aLocator, aPaused);
    }

    /**
     * @param aLocator
     * @param aRedirected
     * @throws Exception
     *
     * @see de.welreren.spooler.printer.PrinterManager#setRedirected(de.welreren.spooler.printer.PrinterLocator, boolean)
     */
    @Override
    public void setRedirected(PrinterLocator aLocator, boolean aRedirected) throws Exception {
        target.setRedirected(aLocator, aRedirected);
    }

    
    /**
     * delegates to target
     * 
     * @param aDescriptor
     * @throws Exception
     *  
     * @see de.welreren.spooler.printer.PrinterManager#updatePrinter(de.welreren.spooler.printer.PrinterDescriptor)
     */
    @Override
    public void updatePrinter(PrinterDescriptor aDescriptor) throws Exception {
        target.updatePrinter(aDescriptor);
    }
    
    
    /**
     * implementation status
     * 
     * @return how much print process threads are running
     *  
     * @see de.welreren.spooler.printer.PrinterManager#getCurrentActivePrintProcesses()
     */
    @Override
    public int getCurrentActivePrintProcesses() {
        // This is the target's count of running print threads, not a count of licensed printers.
        return target.getCurrentActivePrintProcesses();
    }


    /**
     * implementation status
     * 
     * @return how much process threads can possible be actives
     *  
     * @see de.welreren.spooler.printer.PrinterManager#getMaxActivePrintProcesses()
     */
    @Override
    public int getMaxActivePrintProcesses() {
        return target.getMaxActivePrintProcesses();
    }

    
    /**
     * delegates to target
     * 
     * @param aListener
     * @see de.welreren.spooler.printer.PrinterManager#addImportListener(de.welreren.spooler.printer.PrintersImportListener)
     */
    @Override
    public void addImportListener(PrintersImportListener aListener) {
        target.addImportListener(aListener);
    }

    
    /**
     * delegates to target
     * 
     * @param aListener
     * @see de.welreren.spooler.printer.PrinterManager#removeImportListener(de.welreren.spooler.printer.PrintersImportListener)
     */
    @Override
    public void removeImportListener(PrintersImportListener aListener) {
        target.removeImportListener(aListener);
    }

}

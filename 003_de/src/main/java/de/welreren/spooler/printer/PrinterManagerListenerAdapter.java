package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;

/**
 * PrinterManagerListenerAdapter
 *
 */
public class PrinterManagerListenerAdapter implements PrinterManagerListenerInt {


    /**
     * no implementation
     * 
     * @param aDescriptor
     */
    @Override
    public void printerCreated(PrinterDescriptor aDescriptor) {
        // no implementation. use alone.
    }

    
    /**
     * no implementation
     * 
     * @param aDescriptor
     */
    @Override
    public void printerUpdated(PrinterDescriptor aDescriptor) {
        // no implementation. use alone.
    }


    /**
     * no implementation
     * 
     * @param aDescriptor
     */
    @Override
    public void printerDeleted(PrinterDescriptor aDescriptor) {
        // no implementation. use alone.
    }


    /**
     * no implementation
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     */
    @Override
    public void jobAdded(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
        // no implementation. use alone.
    }


    /**
     * no implementation
     * 
     * @param aPrinterLocator
     * @param aJobLocator
     */
    @Override
    public void jobRemoved(PrinterDescriptor aPrinterLocator, JobLocator aJobLocator) {
        // no implementation. use alone.
    }


    /**
     * no implementation
     * 
     * @param aDescriptor
     * @param aJobLocator
     * @param aOldIndex
     * @param aNewIndex
     */
    @Override
    public void jobIndexUpdated(PrinterDescriptor aDescriptor,
                                JobLocator aJobLocator,
                                int aOldIndex,
                                int aNewIndex) {
        // no implementation. use alone.
    }

}

/*
 * Prevayler transaction that replaces the stored descriptor having the same locator and returns
 * the new descriptor.
 */
package de.welreren.spooler.dao.printer.prevayer.tx;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.printer.PrinterDescriptor;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Transaction updating a PrinterDescriptor in store
 * 
 */
public class UpdatePrinter_TX implements TransactionWithQuery {

    private static final long serialVersionUID = 0L;

    private final PrinterDescriptor descriptor;

    public UpdatePrinter_TX(PrinterDescriptor aDescriptor) {
        super();
        descriptor = aDescriptor;
    }

    /**
     * RAMPrinterDAO.update throws a RuntimeException when the locator is not stored, so the
     * transaction fails before anything changes.
     */
    public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
        ((RAMPrinterDAO) aSystem).update(descriptor);
        return descriptor;
    }

}

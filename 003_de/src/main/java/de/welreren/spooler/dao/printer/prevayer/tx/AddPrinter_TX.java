/*
 * Prevayler transaction that stores one descriptor in the RAMPrinterDAO system, replacing any
 * entry with the same locator, and returns that descriptor.
 */
package de.welreren.spooler.dao.printer.prevayer.tx;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.printer.PrinterDescriptor;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Transaction adding a new PrinterDescriptor to storage
 * 
 */
public class AddPrinter_TX implements TransactionWithQuery {

    private static final long serialVersionUID = 0L;

    private final PrinterDescriptor descriptor;

    public AddPrinter_TX(PrinterDescriptor aDescriptor) {
        super();
        descriptor = aDescriptor;
    }

    /**
     * Casts the system to RAMPrinterDAO; any other system type causes a ClassCastException.
     */
    public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
        ((RAMPrinterDAO) aSystem).add(descriptor);
        return descriptor;
    }

}

/*
 * Prevayler transaction that removes the descriptor stored under one locator from the
 * RAMPrinterDAO system; an unknown locator leaves the store unchanged.
 */
package de.welreren.spooler.dao.printer.prevayer.tx;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Transaction removing a PrinterDescriptor from store
 * 
 */
public class RemovePrinter_TX implements TransactionWithQuery {

    private static final long serialVersionUID = 0L;

    private final PrinterLocator locator;

    public RemovePrinter_TX(PrinterLocator aLocator) {
        super();
        locator = aLocator;
    }

    /**
     * Returns the given locator whether or not an entry was removed.
     */
    public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
        ((RAMPrinterDAO) aSystem).remove(locator);
        return locator;
    }

}

/*
 * Prevayler transaction that hands out the next locator from the RAMPrinterDAO counter, advancing
 * it, and returns that locator as its result.
 */
package de.welreren.spooler.dao.printer.prevayer.tx;

import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Transaction to get a new PrinterLocator
 * 
 */
public class GetNextPrinterLocator_TX implements TransactionWithQuery {

    private static final long serialVersionUID = 0L;

    public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
        return ((RAMPrinterDAO) aSystem).getNext();
    }

}

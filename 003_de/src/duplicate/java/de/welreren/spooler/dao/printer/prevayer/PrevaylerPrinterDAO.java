/*
 * Persists printers through Prevayler, with a RAMPrinterDAO as the prevalent system. Each change
 * (add, remove, update, and handing out the next locator) is wrapped in a transaction object and
 * run by Prevayler. Lookups read the in-memory RAMPrinterDAO directly. start must run before any
 * other call, because it creates the Prevayler and fetches the system the reads use; stop takes a
 * snapshot and closes it.
 */
package de.welreren.spooler.dao.printer.prevayer;

import de.welreren.spooler.dao.printer.PrinterDAOInt;
import de.welreren.spooler.dao.printer.prevayer.tx.AddPrinter_TX;
import de.welreren.spooler.dao.printer.prevayer.tx.GetNextPrinterLocator_TX;
import de.welreren.spooler.dao.printer.prevayer.tx.RemovePrinter_TX;
import de.welreren.spooler.dao.printer.prevayer.tx.UpdatePrinter_TX;
import de.welreren.spooler.dao.printer.ram.RAMPrinterDAO;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.service.PrevaylerFactoryProvider;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * Prevayler implementation of the printer DAO delegating the queries to an
 * internal RAMPrinterDAO. This implementation is thread safe.
 * 
 */
public class PrevaylerPrinterDAO implements PrinterDAOInt {

    private static final Logger log = Logger
        .getLogger("spooler.dao.printer.prevayler");

    private final String prevaylerBase;
    /**
     * Both this and core are set only by start and stay null until then, so each data method
     * throws NullPointerException if start has not run.
     */
    private Prevayler<RAMPrinterDAO> prevayler;
    private RAMPrinterDAO core;

    public PrevaylerPrinterDAO(String aPrevaylerBase) {
        super();
        if (aPrevaylerBase == null) {
            throw new IllegalArgumentException("prevayler base can't be NULL");
        }
        prevaylerBase = aPrevaylerBase;
    }

    public void start() throws Exception {
        prevayler = getPrevaylerFactory().create();
        // This is the prevalent system object that Prevayler holds, so queries read the same state
        // that transactions change, guarded by RAMPrinterDAO's own locking.
        core = (RAMPrinterDAO) prevayler.prevalentSystem();
        log.info("started");
    }

    public void stop() {
        if (prevayler != null) {
            try {
                // The snapshot is taken before close. An exception from either call is only
                // logged, so stop never throws.
                prevayler.takeSnapshot();
                prevayler.close();
            } catch (Exception e) {
                log.error("can't close prevayler", e);
            }
        }
        log.info("stopped");
    }

    public String getPrevaylerBase() {
        return prevaylerBase;
    }

    public Prevayler<RAMPrinterDAO> getPrevayler() {
        return prevayler;
    }

    private PrevaylerFactory<RAMPrinterDAO> getPrevaylerFactory() {
        // A fresh, empty RAMPrinterDAO is handed over as the initial state of the prevalent
        // system.
        return PrevaylerFactoryProvider.getFactory(new RAMPrinterDAO(),
            prevaylerBase, 100L);
    }

    public PrinterLocator getNext() throws Exception {
        // Runs as a transaction rather than a plain read because it advances the counter in
        // RAMPrinterDAO, so the increment goes through Prevayler like every other change.
        return (PrinterLocator) prevayler.execute(new GetNextPrinterLocator_TX());
    }

    public void add(PrinterDescriptor aDescriptor) throws Exception {
        prevayler.execute(new AddPrinter_TX(aDescriptor));
    }

    public void remove(PrinterLocator aLocator) throws Exception {
        prevayler.execute(new RemovePrinter_TX(aLocator));
    }

    public void update(PrinterDescriptor aDescriptor) throws Exception {
        prevayler.execute(new UpdatePrinter_TX(aDescriptor));
    }

    public boolean contains(PrinterLocator aLocator) throws Exception {
        // Reads bypass Prevayler and run straight against the in-memory system without any
        // transaction.
        return core.contains(aLocator);
    }

    public Collection enumerate() throws Exception {
        return core.enumerate();
    }

    public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception {
        return core.findByLocator(aLocator);
    }

    public PrinterDescriptor findByName(String aName) throws Exception {
        return core.findByName(aName);
    }

}

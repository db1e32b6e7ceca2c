/*
 * Stores printer descriptors in a RAMPrinterDAO held by Prevayler in the directory given at
 * construction. getNext, add, remove and update run as journaled transactions. contains,
 * enumerate, findByLocator and findByName read the in-memory core directly. start must run before
 * any other method. stop writes a snapshot before closing, so a later start can load that snapshot
 * rather than replay the whole journal.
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

import java.util.Collection;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * DAO for printer descriptors based on prevayler.
 */
public class PrevaylerPrinterDAO implements PrinterDAOInt {
	private static final Logger log = Logger.getLogger("spooler.dao.printer.prevayler");
	private String prevaylerBase;
	private Prevayler prevayler;
	private RAMPrinterDAO core;

	public PrevaylerPrinterDAO(String aPrevaylerBase) {
		// A null base is rejected here at construction; otherwise it would only surface when start
		// configures the factory.
		if(aPrevaylerBase == null) {
			throw new IllegalArgumentException("prevayler base can't be NULL");
		}
		this.prevaylerBase = aPrevaylerBase;
	}
	
	/**
	 * DAO lifecycle
	 */
	public void start() throws Exception {
		prevayler = getPrevaylerFactory().create();
		// The cast is safe because getPrevaylerFactory always configures a RAMPrinterDAO and the
		// method is private, so no subclass can change it.
		core = (RAMPrinterDAO)prevayler.prevalentSystem();
		log.info("started");
	}

	/**
	 * DAO lifecycle
	 */
	public void stop() {
		if(prevayler != null) {
			try {
				// If the snapshot throws, close is skipped and the error is logged under the same
				// message as a failed close.
				prevayler.takeSnapshot();
				prevayler.close(); 
			} catch(Exception e) {
				log.error("can't close prevayler", e);
			}
		}
		log.info("stopped");
	}
	
	/**
	 * @return Prevaylers base dir.
	 */
	public String getPrevaylerBase() {
		return this.prevaylerBase;
	}

	/**
	 * @return Prevayler.
	 */
	public Prevayler getPrevayler() {
		return this.prevayler;
	}
	
	/**
	 * @return a PrevaylerFactory.
	 */
	private PrevaylerFactory getPrevaylerFactory() {
		PrevaylerFactory factory = new PrevaylerFactory();
		factory.configurePrevalentSystem(new RAMPrinterDAO());
		factory.configurePrevalenceDirectory(prevaylerBase);
		factory.configureTransactionDeepCopy(false);
		// 102400 bytes per journal file before Prevayler rolls over to a new one.
		factory.configureJournalFileSizeThreshold(100 * 1024l);
		return factory;
	}

	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#getNext()
	 */
	public PrinterLocator getNext() throws Exception {
		// Runs as a transaction so the locator allocation is journaled and repeats identically on
		// replay.
		return (PrinterLocator)prevayler.execute(new GetNextPrinterLocator_TX());
	}
	
	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#add(PrinterDescriptor)
	 */
	public void add(PrinterDescriptor aDescriptor) throws Exception {
		prevayler.execute(new AddPrinter_TX(aDescriptor));
	}
	
	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#remove(PrinterLocator)
	 */
	public void remove(PrinterLocator aLocator) throws Exception {
		prevayler.execute(new RemovePrinter_TX(aLocator));
	}
	
	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#update(PrinterDescriptor)
	 */
	public void update(PrinterDescriptor aDescriptor) throws Exception {
		prevayler.execute(new UpdatePrinter_TX(aDescriptor));
	}

	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#contains(PrinterLocator)
	 */
	public boolean contains(PrinterLocator aLocator) throws Exception {
		// Direct read from core; no journal entry is written.
		return core.contains(aLocator);
	}

	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#enumerate()
	 */
	public Collection enumerate() throws Exception {
		return core.enumerate();
	}

	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#findByLocator(PrinterLocator)
	 */
	public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception {
		return core.findByLocator(aLocator);
	}

	/**
	 * @see de.welreren.spooler.dao.printer.PrinterDAOInt#findByName(String)
	 */
	public PrinterDescriptor findByName(String aName) throws Exception {
		return core.findByName(aName);
	}
}

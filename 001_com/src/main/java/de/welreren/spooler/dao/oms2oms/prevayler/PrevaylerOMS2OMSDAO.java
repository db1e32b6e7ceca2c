/*
 * Persists oms2oms messages by wrapping a RAMOMS2OMSDAO prevalent system in Prevayler. Adds,
 * removes, locator allocation and the active-message listings each go through prevayler.execute as
 * transaction objects, so they are journaled under prevaylerBase and replayed on restart.
 * nextOutgoingMessage and nextIncomingMessage read the in-memory core directly and write nothing
 * to the journal. start must be called before any other method, because prevayler and core stay
 * null until then. stop closes the journal without taking a snapshot.
 */
package de.welreren.spooler.dao.oms2oms.prevayler;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.AddIncomingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.AddOutgoingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetActiveIncomingMessages_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetActiveOutgoingMessages_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.GetNextMessageLocator_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.RemoveIncomingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.RemoveOutgoingMessage_TX;
import de.welreren.spooler.dao.oms2oms.prevayler.tx.SetDAO_TX;
import de.welreren.spooler.dao.oms2oms.ram.RAMOMS2OMSDAO;
import de.welreren.spooler.oms2oms.MessageLocator;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

public class PrevaylerOMS2OMSDAO implements OMS2OMSDAOInt {
    private static final Logger log = Logger
            .getLogger("spooler.dao.oms2oms.prevayler");
    private final String prevaylerBase;
    private Prevayler prevayler;
    /**
     * The same object Prevayler runs transactions against. Calls made straight on it bypass the
     * journal.
     */
    private RAMOMS2OMSDAO core;
    
    /**
     * @param aPrevaylerBase
     *            the base of the journal data.
     */
    public PrevaylerOMS2OMSDAO(String aPrevaylerBase) {
        this.prevaylerBase = aPrevaylerBase;
    }

    /**
     * DAO lifecycle
     */
    public void start() throws Exception {
        // On a restart, create rebuilds the state from the last snapshot and journal in
        // prevaylerBase. The fresh object from createPrevaylentSystem is only used when nothing is
        // stored yet.
        prevayler = getPrevaylerFactory().create();
        // The cast holds only while createPrevaylentSystem returns a RAMOMS2OMSDAO. A subclass
        // returning another type fails here with a ClassCastException.
        core = (RAMOMS2OMSDAO)prevayler.prevalentSystem();
        log.info("started");
    }

    /**
     * DAO lifecycle
     */
    public void stop() {
        // Lets stop be called safely even if start never ran or failed before create returned.
        if (prevayler != null) {
            try {
                prevayler.close();
            } catch (Exception e) {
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
    protected PrevaylerFactory getPrevaylerFactory() {
        PrevaylerFactory factory = new PrevaylerFactory();
        factory.configurePrevalentSystem(createPrevaylentSystem());
        factory.configurePrevalenceDirectory(prevaylerBase);
        // Deep copy off: each transaction runs itself, not a copy. Every transaction is journaled,
        // including ones that throw.
        factory.configureTransactionDeepCopy(false);
        // 100 * 1024 = 102400 bytes. Once a journal file passes this size, Prevayler continues in
        // a new journal file.
        factory.configureJournalFileSizeThreshold(100 * 1024l);
        return factory;
    }
    
    /**
     * @return the prevalent system.
     */
    protected Object createPrevaylentSystem() {
        return new RAMOMS2OMSDAO();
    }
    
    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#nextLocator()
     */
    public MessageLocator nextLocator() throws Exception {
        // Allocation runs as a transaction, so whatever it changes in the core is journaled and
        // replayed in the same order after a restart.
        return (MessageLocator) prevayler.execute(new GetNextMessageLocator_TX());
    }
    
    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#addOutgoingMessage(OMS2OMSMessage)
     */
    public void addOutgoingMessage(OMS2OMSMessage aMessage) throws Exception {
        prevayler.execute(new AddOutgoingMessage_TX(aMessage));
    }

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#removeOutgoingMessage(OMS2OMSMessage)
     */
    public void removeOutgoingMessage(OMS2OMSMessage aMessage) throws Exception {
        prevayler.execute(new RemoveOutgoingMessage_TX(aMessage));
    }
    
    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#nextOutgoingMessage()
     */
    public OMS2OMSMessage nextOutgoingMessage() throws Exception {
        // Read straight from core without a transaction, so nothing is journaled for this call.
        return core.nextOutgoingMessage();
    }

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#getActiveOutgoingMessages()
     */
    public Collection getActiveOutgoingMessages() throws Exception {
        // Even this listing goes through execute, so each call adds an entry to the journal.
        return (Collection)prevayler.execute(new GetActiveOutgoingMessages_TX());
    }

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#addIncomingMessage(OMS2OMSMessage)
     */
    public void addIncomingMessage(OMS2OMSMessage aMessage) throws Exception {
        prevayler.execute(new AddIncomingMessage_TX(aMessage));
    }

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#removeIncomingMessage(OMS2OMSMessage)
     */
    public void removeIncomingMessage(OMS2OMSMessage aMessage) throws Exception {
        prevayler.execute(new RemoveIncomingMessage_TX(aMessage));
    }

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#nextIncomingMessage()
     */
    public OMS2OMSMessage nextIncomingMessage() throws Exception {
        // Like nextOutgoingMessage, this reads core directly and is not journaled.
        return core.nextIncomingMessage();
    }    

    /**
     * @see de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt#getActiveIncomingMessages()
     */
    public Collection getActiveIncomingMessages() throws Exception {
        return (Collection)prevayler.execute(new GetActiveIncomingMessages_TX());
    }

    /**
     * Replaces the prevalent state through a journaled transaction, so the replacement survives a
     * restart. It needs start to have run first.
     */
    public void setRAMDAO(RAMOMS2OMSDAO aDAO) throws Exception {
        prevayler.execute(new SetDAO_TX(aDAO));
    }
}

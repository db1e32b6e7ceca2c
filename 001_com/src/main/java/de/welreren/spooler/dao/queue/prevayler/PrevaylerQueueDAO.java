/*
 * Makes a RAMQueueDAO durable. Queue mutations (add, remove, property writes, the four moves) and
 * arbitrary queries run as Prevayler transactions journaled under prevaylerBase. contains, peek,
 * iterate, iterateQueueNames, isEmpty, size, getProperty and getProperties read the in-memory core
 * directly. start builds or recovers the system and must precede any other call. stop closes the
 * journal without a snapshot. No journal file size threshold is configured here, so Prevayler's
 * own default applies.
 */
package de.welreren.spooler.dao.queue.prevayler;

import de.welreren.spooler.dao.queue.MoveResult;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.prevayler.tx.AddItem_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.ExecuteQuery_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.MoveItemBottom_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.MoveItemDown_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.MoveItemTop_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.MoveItemUp_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.RemoveItem_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.SetProperties_TX;
import de.welreren.spooler.dao.queue.prevayler.tx.SetProperty_TX;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

/**
 * A DAO for queue interaction. Can be used to implement a queue.
 */
public class PrevaylerQueueDAO implements QueueDAOInt {
    private static final Logger log = Logger
            .getLogger("spooler.dao.queue.prevayler");
    private final String prevaylerBase;
    private Prevayler prevayler;
    /**
     * Typed as the interface, so start's cast only requires the prevalent system to implement
     * QueueDAOInt. This lets an override of createPrevaylentSystem supply any such implementation.
     */
    private QueueDAOInt core;

    /**
     * @param aPrevaylerBase
     *            the base of the journal data.
     */
    public PrevaylerQueueDAO(String aPrevaylerBase) {
        this.prevaylerBase = aPrevaylerBase;
    }

    /**
     * DAO lifecycle
     */
    public void start() throws Exception {
        // On restart, create recovers the queues from the stored snapshot and journal. The new
        // RAMQueueDAO is used only when the directory holds nothing yet.
        prevayler = getPrevaylerFactory().create();
        core = (QueueDAOInt)prevayler.prevalentSystem();
        log.info("started");
    }

    /**
     * DAO lifecycle
     */
    public void stop() {
        // Guards against stop being called before start or after a failed start.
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
     * @return a PrevaylerFactory.
     */
    protected PrevaylerFactory getPrevaylerFactory() {
        PrevaylerFactory factory = new PrevaylerFactory();
        factory.configurePrevalentSystem(createPrevaylentSystem());
        factory.configurePrevalenceDirectory(prevaylerBase);
        // Deep copy off: each transaction runs itself, not a copy. Failing transactions are
        // journaled too and run again on replay.
        factory.configureTransactionDeepCopy(false);
        // No configureJournalFileSizeThreshold call here, unlike the printer and oms2oms DAOs.
        return factory;
    }

    /**
     * @return the prevalent system.
     */
    protected Object createPrevaylentSystem() {
        return new RAMQueueDAO();
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#contains(java.lang.Object,
     *      java.lang.Object)
     */
    public boolean contains(Object aQueue, Object aItem) throws Exception {
        // Read-only calls go straight to core and leave the journal untouched.
        return this.core.contains(aQueue, aItem);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#add(java.lang.Object,
     *      java.lang.Object)
     */
    public void add(Object aQueue, Object aItem) throws Exception {
        // Journaled, so the item reappears in its queue after a restart.
        prevayler.execute(new AddItem_TX(aQueue, aItem));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#remove(java.lang.Object,
     *      java.lang.Object)
     */
    public void remove(Object aQueue, Object aItem) throws Exception {
        prevayler.execute(new RemoveItem_TX(aQueue, aItem));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#peek(java.lang.Object)
     */
    public Object peek(Object aQueue) throws Exception {
        return this.core.peek(aQueue);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#iterate(java.lang.Object)
     */
    public Collection iterate(Object aQueue) throws Exception {
        return this.core.iterate(aQueue);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#iterateQueueNames()
     */
    public Collection iterateQueueNames() throws Exception {
        return this.core.iterateQueueNames();
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#isEmpty(java.lang.Object)
     */
    public boolean isEmpty(Object aQueue) throws Exception {
        return this.core.isEmpty(aQueue);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#size(java.lang.Object)
     */
    public int size(Object aQueue) throws Exception {
        return this.core.size(aQueue);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#setProperty(java.lang.Object,
     *      java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public void setProperty(Object aQueue, Object aItem, Object aKey, Object aValue) throws Exception {
        // A single property write is journaled as one transaction.
        prevayler.execute(new SetProperty_TX(aQueue, aItem, aKey, aValue));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#getProperty(java.lang.Object,
     *      java.lang.Object, java.lang.Object)
     */
    public Object getProperty(Object aQueue, Object aItem, Object aKey) throws Exception {
        // Reads the property from core without a transaction.
        return this.core.getProperty(aQueue, aItem, aKey);
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#setProperties(java.lang.Object,
     *      java.lang.Object, java.util.Map)
     */
    public void setProperties(Object aQueue, Object aItem, Map aProperties) throws Exception {
        // The whole map is handed to one transaction, so all the properties are applied and
        // journaled together.
        prevayler.execute(new SetProperties_TX(aQueue, aItem, aProperties));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#getProperties(java.lang.Object,
     *      java.lang.Object)
     */
    public Map getProperties(Object aQueue, Object aItem) throws Exception {
        return this.core.getProperties(aQueue, aItem);
    }

    /**
     * Execute a query in the context of the DAO.
     * 
     * @param aQuery
     *            the query to execute.
     * @return the return value of the query
     * @exception Exception
     *                error on execution
     */
    public Object execute(QueueDAOQueryInt aQuery) throws Exception {
        // The query runs inside a transaction, so it is journaled and run again on replay. Replay
        // relies on the query having the same effect each time.
        return prevayler.execute(new ExecuteQuery_TX(aQuery));
    }
    
    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#moveUp(java.lang.Object,
     *      java.lang.Object)
     */
    public MoveResult moveUp(Object aQueue, Object aItem) throws Exception {
        // The MoveResult is whatever the transaction returns from the core. The move itself is
        // journaled.
        return (MoveResult)prevayler.execute(new MoveItemUp_TX(aQueue, aItem));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#moveDown(java.lang.Object,
     *      java.lang.Object)
     */
    public MoveResult moveDown(Object aQueue, Object aItem) throws Exception {
        return (MoveResult)prevayler.execute(new MoveItemDown_TX(aQueue, aItem));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#moveTop(java.lang.Object,
     *      java.lang.Object)
     */
    public MoveResult moveTop(Object aQueue, Object aItem) throws Exception {
        // Like moveUp, moveTop is journaled and its MoveResult comes from the transaction.
        return (MoveResult)prevayler.execute(new MoveItemTop_TX(aQueue, aItem));
    }

    /**
     * @see de.welreren.spooler.dao.queue.QueueDAOInt#moveBottom(java.lang.Object,
     *      java.lang.Object)
     */
    public MoveResult moveBottom(Object aQueue, Object aItem) throws Exception {
        // moveBottom follows the same journaled path as the other moves.
        return (MoveResult)prevayler.execute(new MoveItemBottom_TX(aQueue, aItem));
    }
}

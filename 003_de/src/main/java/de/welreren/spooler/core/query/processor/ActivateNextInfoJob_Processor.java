package de.welreren.spooler.core.query.processor;

import de.welreren.spooler.core.query.ActivateNextInfoJob_Query;
import de.welreren.spooler.core.query.InfoJobQueueQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

import java.util.Collection;
import java.util.Iterator;

/**
 * Aktiviert den nÃ¤chsten noch nicht aktivierten Job, wobei die Queues reihum abgefragt werden
 */
public class ActivateNextInfoJob_Processor implements QueueDAOQueryProcessorInt, InfoJobQueueQueryConstantsInt {
    /**
     * Round-robin cursor held across calls, so one processor instance must serve all activations
     * for the rotation to be fair.
     */
    private Object lastActiveQueueName;

    public ActivateNextInfoJob_Processor() {
        super();
    }

    /**
     * FÃ¼hrt die Anfrage auf dem Queue-DAO aus
     *
     * @param aDAO   Queue-DAO, auf dem die Anfrage ausgefÃ¼hrt wird
     * @param aQuery die Anfrage, die hier behandelt wird
     * @return der aktivierte Job oder <code>null</code>
     * @throws Exception falls etwas schief geht
     */
    @Override
    public Object execute(final QueueDAOInt aDAO, final QueueDAOQueryInt aQuery) throws Exception {
        Object result;
        ActivateNextInfoJob_Query query;
        Collection queueNames;

        result = null;
        query = (ActivateNextInfoJob_Query) aQuery;
        queueNames = aDAO.iterateQueueNames();

        // Each queue is tried at most once per call, one size() worth of rotation steps. With
        // queues A, B, C and A last used, B, C, A are tried in that order until one yields a job.
        for (int i = 0; i < queueNames.size() && result == null; i++) {
            Object queueName;
            queueName = this.getNextQueueName(queueNames);
            result = this.execute(aDAO, query, queueName);
        }

        return result;
    }

    private Object execute(final QueueDAOInt aDAO, final ActivateNextInfoJob_Query aQuery, final Object aQueueName) throws Exception {
        Object result;

        // Only the system queue may hold several active jobs at once; every other queue is treated
        // as sequential.
        if (aQuery.getSystemQueueName().equals(aQueueName)) {
            result = this.executeOnMultiQueue(aDAO, aQueueName);
        } else {
            result = this.executeOnSingleQueue(aDAO, aQueueName);
        }
        return result;
    }

    private Object executeOnSingleQueue(final QueueDAOInt aDAO, final Object aQueueName) throws Exception {
        Object result;
        Iterator iterator;
        boolean hasActiveItem;

        result = null;
        hasActiveItem = false;
        iterator = aDAO.iterate(aQueueName).iterator();

        // Stops at the first item that is active, or in any state other than passivated. A later
        // waiting job therefore stays waiting while an earlier one runs, whereas passivated items
        // are skipped.
        while (iterator.hasNext() && !hasActiveItem && result == null) {
            Object nextItem;
            Object nextItemState;

            nextItem = iterator.next();
            nextItemState = aDAO.getProperty(aQueueName, nextItem, STATE_KEY);

            // Items without a state have never been activated and are taken in queue order.
            if (nextItemState == null) {
                result = nextItem;
                aDAO.setProperty(aQueueName, result, STATE_KEY, ACTIVATED_STATE_VALUE);
            } else {
                hasActiveItem = ! PASSIVATED_STATE_VALUE.equals(nextItemState);
            }
        }
        return result;
    }

    private Object executeOnMultiQueue(final QueueDAOInt aDAO, final Object aQueueName) throws Exception {
        Object result;
        Iterator iterator;

        result = null;
        iterator = aDAO.iterate(aQueueName).iterator();

        // Takes the first stateless item regardless of how many items are already active.
        while (iterator.hasNext() && result == null) {
            Object nextItem;
            Object nextItemState;

            nextItem = iterator.next();
            nextItemState = aDAO.getProperty(aQueueName, nextItem, STATE_KEY);
            if (nextItemState == null) {
                result = nextItem;
                aDAO.setProperty(aQueueName, result, STATE_KEY, ACTIVATED_STATE_VALUE);
            }
        }
        return result;
    }

    protected Object getNextQueueName(final Collection aNames) {
        Object result;
        boolean useNextName;
        Iterator iterator;

        result = null;
        // On the first call, or after a reset to null, the first name is taken.
        useNextName = (this.lastActiveQueueName == null);
        iterator = aNames.iterator();

        while (iterator.hasNext() && result == null) {
            Object nextName = iterator.next();

            if (useNextName) {
                result = nextName;
            } else if (nextName.equals(this.lastActiveQueueName)) {
                // der auf die zuletzt verwendete Queue folgende Name wird genommen
                useNextName = true;
            }
        }

        // nach dem letzten Namen wieder von vorne beginnen
        if (result == null
                && useNextName
                && ! aNames.isEmpty()) {
            // Reached when the last used name was the final entry, or null was passed. If the
            // stored name no longer appears in the collection, useNextName stays false and the
            // result is null.
            result = aNames.iterator().next();
        }

        // May store null, which makes the next call start again from the first queue.
        this.lastActiveQueueName = result;
        return result;
    }

    /**
     * Gibt den Namen der zuletzt verwendeten Queue zurÃ¼ck
     *
     * @return Name der zuletzt verwendeten Queue
     */
    public Object getLastActiveQueueName() {
        return this.lastActiveQueueName;
    }

    /**
     * Setzt den Namen der zuletzt verwendeten Queue
     *
     * @param aLastActiveQueueName Name der zuletzt verwendeten Queue
     */
    public void setLastActiveQueueName(final Object aLastActiveQueueName) {
        this.lastActiveQueueName = aLastActiveQueueName;
    }

}

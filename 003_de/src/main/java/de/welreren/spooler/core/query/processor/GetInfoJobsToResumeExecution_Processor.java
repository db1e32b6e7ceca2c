package de.welreren.spooler.core.query.processor;

import de.welreren.spooler.core.query.InfoJobQueueQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Liefert alle Jobs, die aktiviert oder zurÃ¼ckgestellt sind
 */
public class GetInfoJobsToResumeExecution_Processor implements QueueDAOQueryProcessorInt, InfoJobQueueQueryConstantsInt {
    /**
     * FÃ¼hrt die Anfrage auf dem Queue-DAO aus
     *
     * @param aDAO   Queue-DAO, auf dem die Anfrage ausgefÃ¼hrt wird
     * @param aQuery die Anfrage, die hier behandelt wird
     * @return Liste der gefundenen Jobs
     * @throws Exception falls etwas schief geht
     */
    @Override
    public Object execute(final QueueDAOInt aDAO, final QueueDAOQueryInt aQuery) throws Exception {
        List result;
        Iterator iterator;

        result = new ArrayList<>();
        iterator = aDAO.iterateQueueNames().iterator();

        while ( iterator.hasNext() ) {
            Object queueName;
            Iterator itemsIterator;

            queueName = iterator.next();
            itemsIterator = aDAO.iterate(queueName).iterator();

            while ( itemsIterator.hasNext() ) {
                Object queueItem;
                Object state;

                queueItem = itemsIterator.next();
                state = aDAO.getProperty(queueName, queueItem, STATE_KEY);

                // Stateless items, which are still waiting and were never started, are excluded.
                // Items are returned bare, without their queue name.
                if ( ACTIVATED_STATE_VALUE.equals(state)
                  || PASSIVATED_STATE_VALUE.equals(state) ) {
                    result.add(queueItem);
                }
            }
        }

        return result;
    }
}

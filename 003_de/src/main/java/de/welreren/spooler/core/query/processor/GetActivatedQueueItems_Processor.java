package de.welreren.spooler.core.query.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.prevayler.InfoJobQueueItem;

import de.welreren.spooler.core.query.InfoJobQueueQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query-Prozessor, um alle aktuell aktiven Jobs aus der Queue zu liefern
 */
public class GetActivatedQueueItems_Processor implements QueueDAOQueryProcessorInt, InfoJobQueueQueryConstantsInt {
    /**
     * FÃ¼hrt die Anfrage auf dem Queue-DAO aus
     *
     * @param aDAO   Queue-DAO, auf dem die Anfrage ausgefÃ¼hrt wird
     * @param aQuery die Anfrage, die hier behandelt wird
     * @return Liste der aktiven Jobs
     * @throws Exception falls etwas schief geht
     */
    @Override
    public Object execute(final QueueDAOInt aDAO, final QueueDAOQueryInt aQuery) throws Exception {
        List<InfoJobQueueItem> result;
        Iterator iterator;

        result = new ArrayList<>();
        iterator = aDAO.iterateQueueNames().iterator();

        while (iterator.hasNext()) {
            Object queueName;
            Iterator itemsIterator;

            queueName = iterator.next();
            itemsIterator = aDAO.iterate(queueName).iterator();

            while (itemsIterator.hasNext()) {
                Object queueItem;
                Object state;

                queueItem = itemsIterator.next();
                state = aDAO.getProperty(queueName, queueItem, STATE_KEY);

                // The null check is redundant with equals but harmless. Items are cast to
                // JobLocator, so every queue must hold only job locators.
                if (state != null && ACTIVATED_STATE_VALUE.equals(state)) {
                    // The queue name is stored as its string form, even though the DAO keys queues
                    // by Object.
                    result.add(new InfoJobQueueItem((JobLocator) queueItem, queueName.toString()));
                }
            }
        }

        return result;
    }
}

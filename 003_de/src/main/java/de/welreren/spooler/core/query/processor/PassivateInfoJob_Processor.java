package de.welreren.spooler.core.query.processor;

import de.welreren.spooler.core.query.InfoJobQueueQueryConstantsInt;
import de.welreren.spooler.core.query.PassivateInfoJob_Query;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

/**
 * Verarbeitet die Auftrage, einen Auftrag einer expliziten Queue zu passivieren
 */
public class PassivateInfoJob_Processor implements QueueDAOQueryProcessorInt, InfoJobQueueQueryConstantsInt {
    /**
     * FÃ¼hrt die Anfrage auf dem Queue-DAO aus
     *
     * @param aDAO   Queue-DAO, auf dem die Anfrage ausgefÃ¼hrt wird
     * @param aQuery die Anfrage, die hier behandelt wird
     * @return Ergebnis der Anfrage
     * @throws Exception falls etwas schief geht
     */
    @Override
    public Object execute(final QueueDAOInt aDAO, final QueueDAOQueryInt aQuery) throws Exception {
        PassivateInfoJob_Query query;

        query = (PassivateInfoJob_Query) aQuery;
        // Passivating a job that is not yet queued adds it first, so the state is never set on a
        // missing item.
        if ( !aDAO.contains(query.getQueueName(), query.getJobLocator()) ) {
            // Wenn noch nicht in der Queue, dann einfÃ¼gen...
            aDAO.add(query.getQueueName(), query.getJobLocator());
        }
        // Overwrites any previous state, including activated, so the job leaves the active set.
        aDAO.setProperty(query.getQueueName(), query.getJobLocator(), STATE_KEY, PASSIVATED_STATE_VALUE);

        return Boolean.TRUE;
    }
}

package de.welreren.spooler.core.query.processor;

import de.welreren.spooler.core.query.ActivateInfoJob_Query;
import de.welreren.spooler.core.query.InfoJobQueueQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

/**
 * Verarbeitet die Auftrage, einen Auftrag einer expliziten Queue zu aktivieren
 */
public class ActivateInfoJob_Processor implements QueueDAOQueryProcessorInt, InfoJobQueueQueryConstantsInt {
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
        ActivateInfoJob_Query query;

        // Any other query type fails here with a ClassCastException. The job's state is
        // overwritten regardless of its previous value, so passivated jobs become active again.
        query = (ActivateInfoJob_Query) aQuery;
        aDAO.setProperty(query.getQueueName(), query.getJobLocator(), STATE_KEY, ACTIVATED_STATE_VALUE);
        // Always true; a failure in the DAO surfaces as an exception instead.
        return Boolean.TRUE;
    }
}

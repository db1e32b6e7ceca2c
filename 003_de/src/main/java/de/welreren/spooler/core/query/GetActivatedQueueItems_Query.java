package de.welreren.spooler.core.query;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

/**
 * Query, um alle aktuell aktiven Jobs aus der Queue zu liefern
 */
public class GetActivatedQueueItems_Query implements QueueDAOQueryInt {

    /**
     * Shared instance; the query carries no fields, so one object serves every call.
     */
    public static final GetActivatedQueueItems_Query INSTANCE = new GetActivatedQueueItems_Query();

}

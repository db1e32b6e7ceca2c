package de.welreren.spooler.core.query;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

/**
 * PrevaylerQuery, um den nachsten Infojob aus der Queue zu aktivieren
 */
public class ActivateNextInfoJob_Query implements QueueDAOQueryInt {

    /**
     * Name of the queue that is scanned without the per-queue one-active-job limit.
     */
    private String systemQueueName;

    public ActivateNextInfoJob_Query(String aSystemQueueName) {
        systemQueueName = aSystemQueueName;
    }

    public String getSystemQueueName() {
        return systemQueueName;
    }
}

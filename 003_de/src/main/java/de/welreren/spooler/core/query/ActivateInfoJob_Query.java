/*
 * Carries a job locator and a queue name to ActivateInfoJob_Processor, which casts the query and
 * sets that job's state property in that queue to the activated value.
 */
package de.welreren.spooler.core.query;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

/**
 * PrevaylerQuery, um einen Job&nbsp;der Infojob-Queue zu aktivieren
 */
public class ActivateInfoJob_Query implements QueueDAOQueryInt {

    private JobLocator jobLocator;
    /**
     * Passed unchanged as the queue argument of setProperty.
     */
    private String queueName;

    public ActivateInfoJob_Query(JobLocator aJobLocator, String aQueueName) {
        this.jobLocator = aJobLocator;
        this.queueName = aQueueName;
    }


    public JobLocator getJobLocator() {
        return jobLocator;
    }


    public String getQueueName() {
        return queueName;
    }

}

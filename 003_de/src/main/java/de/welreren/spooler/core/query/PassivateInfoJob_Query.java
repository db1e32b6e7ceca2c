/*
 * Carries a job locator and a queue name to PassivateInfoJob_Processor, which first adds the job
 * to that queue if it is absent, then marks it passivated.
 */
package de.welreren.spooler.core.query;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

/**
 * PrevaylerQuery, um einen Job in der Infojob-Queue zurÃ¼ckzustellen
 */
public class PassivateInfoJob_Query implements QueueDAOQueryInt {

    /**
     * Serves both as the item added to the queue and as the item whose state is set.
     */
    private JobLocator jobLocator;
    private String queueName;

    public PassivateInfoJob_Query(JobLocator aJobLocator, String aQueueName) {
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

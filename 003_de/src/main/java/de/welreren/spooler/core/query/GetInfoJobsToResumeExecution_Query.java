package de.welreren.spooler.core.query;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

/**
 * PrevaylerQuery, um alle Jobs der Infojob-Queue aufzulisten, die gerade im Status <code>ACTIVATED</code>
 * oder <code>PASSIVATED</code> sind
 */
public class GetInfoJobsToResumeExecution_Query implements QueueDAOQueryInt {

}

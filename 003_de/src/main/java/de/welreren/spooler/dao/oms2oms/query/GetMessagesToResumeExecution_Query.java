package de.welreren.spooler.dao.oms2oms.query;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

import java.io.Serializable;

/**Query for the OMS2OMSMessages whose execution is to be resumed.*/
public class GetMessagesToResumeExecution_Query implements QueueDAOQueryInt, Serializable {

	/**
	 * Carries no fields; only its class distinguishes this query.
	 */
	private static final long serialVersionUID = 0L;

}

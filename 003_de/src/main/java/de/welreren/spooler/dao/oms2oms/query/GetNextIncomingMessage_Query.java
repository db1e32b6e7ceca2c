/*
 * Carries no parameters; its class alone selects the processor that RAMOMS2OMSDAO registers for
 * it.
 */
package de.welreren.spooler.dao.oms2oms.query;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;

import java.io.Serializable;

/**No query parameters necessary.*/
public class GetNextIncomingMessage_Query implements QueueDAOQueryInt, Serializable {

	private static final long serialVersionUID = 0L;

}

/*
 * Collects every item marked activated under STATE_KEY, across all queues whose names start with
 * the configured prefix. execute first narrows the DAO's queue names with filterNamesByPrefix,
 * then walks each matching queue and reads the state property of each item.
 */
package de.welreren.spooler.dao.oms2oms.query.processor;

import de.welreren.spooler.dao.oms2oms.query.OMS2OMSQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**<p>Returns Messages currently in progress.
 * </p>
 */
public class GetActiveMessages_Processor implements QueueDAOQueryProcessorInt, OMS2OMSQueryConstantsInt {

	private String queueNamePrefix;

	public GetActiveMessages_Processor(String aQueuePrefix) {
		super();
		queueNamePrefix = aQueuePrefix;
	}

	@Override
	public Object execute(QueueDAOInt aDAO, QueueDAOQueryInt aQuery) throws Exception {
		// A new list, filled queue by queue in the DAO's iteration order; it stays empty when
		// nothing is activated.
		List result = new ArrayList();
		Collection queueNames = filterNamesByPrefix(queueNamePrefix, aDAO.iterateQueueNames());
		for (Iterator it = queueNames.iterator(); it.hasNext(); ) {
			Object queueName = it.next();
			for (Iterator iit = aDAO.iterate(queueName).iterator(); iit.hasNext(); ) {
				Object item = iit.next();
				Object state = aDAO.getProperty(queueName, item, STATE_KEY);
				// Items without a state, such as those not yet handed out by a next-message
				// processor, are skipped; only a state equal to ACTIVATED_STATE_VALUE counts.
				if ((state != null) && (ACTIVATED_STATE_VALUE.equals(state))) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**Returns a subset of <code>aNames</code>, where all entries match<br>
	 * <code>aPrefix</code>
	 * @param aPrefix
	 * @param aNames
	 * @return Collection
	 */
	protected Collection filterNamesByPrefix(String aPrefix, Collection aNames) {
		Collection result = new ArrayList();
		for (Iterator it = aNames.iterator(); it.hasNext(); ) {
			Object queueName = it.next();
			// Matching goes by toString, so with the prefix "IN_" a queue named "IN_x" is kept and
			// one named "OUT_x" is dropped.
			if (queueName.toString().startsWith(aPrefix)) {
				result.add(queueName);
			}
		}
		return result;
	}
}

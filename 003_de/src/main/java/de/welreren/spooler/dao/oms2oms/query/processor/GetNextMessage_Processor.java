package de.welreren.spooler.dao.oms2oms.query.processor;

import de.welreren.spooler.dao.oms2oms.query.OMS2OMSQueryConstantsInt;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.QueueDAOQueryProcessorInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**<p>Returns the next Message currently in queue.
 * </p>
 */
public class GetNextMessage_Processor implements QueueDAOQueryProcessorInt, OMS2OMSQueryConstantsInt {

	/**
	 * Cursor kept across calls so successive calls rotate over the queues; only works if the same
	 * processor instance is reused.
	 */
	private Object lastActiveQueueName;
	protected int maxActiveItems;
	private String queueNamePrefix;

	public GetNextMessage_Processor(String aQueuePrefix, int aMaxActiveItemsInQueue) {
		super();
		maxActiveItems = aMaxActiveItemsInQueue;
		queueNamePrefix = aQueuePrefix;
	}

	@Override
	public Object execute(QueueDAOInt aDAO, QueueDAOQueryInt aQuery) throws Exception {
		Object result = null;
		Collection queueNames = filterNamesByPrefix(queueNamePrefix, aDAO.iterateQueueNames());
		// Iterate over all possible queue names and return the first that is not null.
		for (int i = 0; (i < queueNames.size()) && (result == null); i++) {
			result = execute(aDAO, getNextQueueName(queueNames));
		}
		return result;
	}

	/**<p>Returns the next OMS2OMSMessage being transferred from a source to<br>
	 * a destination.
	 * </p>
	 * @param aDAO
	 * @param aQueueName
	 * @return OMS2OMSMessage next Message of the queue or <code>null</code> 
	 * @throws Exception
	 */
	protected Object execute(QueueDAOInt aDAO, Object aQueueName) throws Exception {
		Object result = null;
		int activeItems = 0;
		// Caps activated items per queue. With a limit of 1, a queue holding one activated item
		// yields nothing until that item is removed.
		for (Iterator it = aDAO.iterate(aQueueName).iterator(); (it.hasNext()) && (result == null) && (activeItems < maxActiveItems); ) {
			Object item = it.next();
			Object state = aDAO.getProperty(aQueueName, item, STATE_KEY);
			if (state == null) {
				result = item;
				// Marking it here stops the same item from being handed out by later calls.
				aDAO.setProperty(aQueueName, result, STATE_KEY, ACTIVATED_STATE_VALUE);
			} else {
				activeItems++;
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
			if (queueName.toString().startsWith(aPrefix)) {
				result.add(queueName);
			}
		}
		return result;
	}
	
	
	/**Moves <code>lastActiveQueueName</code> to the queue name<br>
	 * after <code>lastActiveQueueName</code>, or the first in queue or <code>null</code>
	 * if there is no more queue name.
	 * @param aNames 
	 * @return Object
	 */
	protected Object getNextQueueName(Collection aNames) {
		Object result = null;
		// A null cursor starts at the first name.
		boolean useNextName = lastActiveQueueName == null;
		for (Iterator it = aNames.iterator(); (it.hasNext()) && (result == null);) {
			Object nextName = it.next();
			if (useNextName) {
				result = nextName;
			} else {
				// If the cursor name is no longer in the list, no name is chosen and the method
				// returns null with the cursor cleared, so the next call starts from the first
				// name.
				if (nextName.equals(lastActiveQueueName)) {
					useNextName = true;
				}
			}
		}
		// The cursor was the last name, so the rotation wraps to the first; an empty list gives
		// null.
		if ((result == null) && (useNextName)) {
			if (!aNames.isEmpty()) {
				result = aNames.iterator().next();
			}
		}
		lastActiveQueueName = result;
		return result;
	}

	public Object getLastActiveQueueName() {
		return lastActiveQueueName;
	}
	public void setLastActiveQueueName(Object aLastActiveQueueName) {
		lastActiveQueueName = aLastActiveQueueName;
	}
}

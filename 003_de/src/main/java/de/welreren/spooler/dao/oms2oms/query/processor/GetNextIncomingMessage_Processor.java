package de.welreren.spooler.dao.oms2oms.query.processor;

import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;

import java.util.Iterator;

public class GetNextIncomingMessage_Processor extends GetNextMessage_Processor {

	public GetNextIncomingMessage_Processor(String aQueuePrefix, int aMaxActiveItemsInQueue) {
		super(aQueuePrefix, aMaxActiveItemsInQueue);
	}
	
	/**<p>Returns the next OMS2OMSMessage being transferred from a source to<br>
	 * a destination.
	 * </p>
	 * <p>A message for creating a new Job may always be taken; any other<br>
	 * message only if no other non-create message precedes it.
	 * </p>
	 * @param aDAO
	 * @param aQueueName
	 * @return OMS2OMSMessage next Message of the queue or <code>null</code> 
	 * @throws Exception
	 */
	@Override
	protected Object execute(QueueDAOInt aDAO, Object aQueueName) throws Exception {
		Object result = null;
		int activeUpdateMessages = 0;
		int activeMessages = 0;
		// Stops at the first item taken, or after maxActiveItems activated items have been seen;
		// later items are not looked at.
		for (Iterator it = aDAO.iterate(aQueueName).iterator(); (it.hasNext()) && (result == null) && (activeMessages < maxActiveItems); ) {
			OMS2OMSMessage item = (OMS2OMSMessage) it.next();
			Object state = aDAO.getProperty(aQueueName, item, STATE_KEY);
			boolean createMessage = (item.getObject() instanceof CreateNewJob_CMD);
			if (state == null) {
				// item not yet activated
				if ((createMessage) || (activeUpdateMessages == 0)) {
					result = item;
					aDAO.setProperty(aQueueName, result, STATE_KEY, ACTIVATED_STATE_VALUE);
				}
			} else {
				activeMessages++;
			}
			// Counted whether pending or active, so any earlier non-create message blocks later
			// ones. Example: [update(active), create, update] hands out the create and holds back
			// the second update.
			if (!createMessage) {
				activeUpdateMessages++;
			}
		}
		return result;
	}

}

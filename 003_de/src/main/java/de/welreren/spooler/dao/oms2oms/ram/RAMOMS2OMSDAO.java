/*
 * Keeps OMS2OMS messages in an in-memory RAMQueueDAO, with one queue per endpoint: an outgoing
 * message goes to "OUT_" plus its destination descriptor, and an incoming one to "IN_" plus its
 * source descriptor. The next-message and active-message calls pass marker query objects to the
 * queue DAO. The registered processors are looked up by query class and mark handed-out messages
 * as activated. Removal recomputes the queue name the same way add does, so a message's descriptor
 * text must not change between the two calls. Message locators come from a counter.
 */
package de.welreren.spooler.dao.oms2oms.ram;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;
import de.welreren.spooler.dao.oms2oms.query.GetActiveIncomingMessages_Query;
import de.welreren.spooler.dao.oms2oms.query.GetActiveOutgoingMessages_Query;
import de.welreren.spooler.dao.oms2oms.query.GetNextIncomingMessage_Query;
import de.welreren.spooler.dao.oms2oms.query.GetNextOutgoingMessage_Query;
import de.welreren.spooler.dao.oms2oms.query.processor.GetActiveMessages_Processor;
import de.welreren.spooler.dao.oms2oms.query.processor.GetNextIncomingMessage_Processor;
import de.welreren.spooler.dao.oms2oms.query.processor.GetNextMessage_Processor;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.oms2oms.MessageLocator;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RAMOMS2OMSDAO implements OMS2OMSDAOInt, Serializable {

	private static final long serialVersionUID = 0L;
	private static final String INCOMING_QUEUE_PREFIX = "IN_";
	private static final String OUTGOING_QUEUE_PREFIX = "OUT_";

	private RAMQueueDAO queue;
	/**
	 * Next locator value to issue; as a non-transient field it is serialized with the DAO.
	 */
	private long locatorCounter = 0;

	public RAMOMS2OMSDAO() {
		super();
		queue = new RAMQueueDAO() {
			private static final long serialVersionUID = -4049882583208258657L;

			@Override
			protected Map getProcessors() {
				// The map is built once and then reused, so the next-message processors keep their
				// last-served queue position between calls and rotate across queues.
				if (processors == null) {
					processors = new HashMap();
					// With a limit of 1, the scan of an outgoing queue stops at the first
					// activated message it meets, so messages behind an activated one are not
					// handed out.
					processors.put(GetNextOutgoingMessage_Query.class, new GetNextMessage_Processor(OUTGOING_QUEUE_PREFIX, 1));
					// Incoming queues tolerate up to 5 activated messages during the scan; in
					// addition, a non-create message is taken only when no non-create message
					// precedes it.
					processors.put(GetNextIncomingMessage_Query.class, new GetNextIncomingMessage_Processor(INCOMING_QUEUE_PREFIX, 5));
					processors.put(GetActiveOutgoingMessages_Query.class, new GetActiveMessages_Processor(OUTGOING_QUEUE_PREFIX));
					processors.put(GetActiveIncomingMessages_Query.class, new GetActiveMessages_Processor(INCOMING_QUEUE_PREFIX));
				}
				return processors;
			}
		};
	}

	@Override
	public void addOutgoingMessage(OMS2OMSMessage aMessage) throws Exception {
		queue.add(getOutgoingQueue(aMessage), aMessage);
	}

	@Override
	public void removeOutgoingMessage(OMS2OMSMessage aMessage) throws Exception {
		queue.remove(getOutgoingQueue(aMessage), aMessage);
	}

	@Override
	public OMS2OMSMessage nextOutgoingMessage() throws Exception {
		return (OMS2OMSMessage) queue.execute(new GetNextOutgoingMessage_Query());
	}
	
	@Override
	public Collection getActiveOutgoingMessages() throws Exception {
		return (Collection) queue.execute(new GetActiveOutgoingMessages_Query());
	}


	@Override
	public void addIncomingMessage(OMS2OMSMessage aMessage) throws Exception {
		queue.add(getIncomingQueue(aMessage), aMessage);

	}

	@Override
	public void removeIncomingMessage(OMS2OMSMessage aMessage) throws Exception {
		queue.remove(getIncomingQueue(aMessage), aMessage);
	}

	@Override
	public OMS2OMSMessage nextIncomingMessage() throws Exception {
		return (OMS2OMSMessage) queue.execute(new GetNextIncomingMessage_Query());
	}

	@Override
	public Collection getActiveIncomingMessages() throws Exception {
		return (Collection) queue.execute(new GetActiveIncomingMessages_Query());
	}

	@Override
	public MessageLocator nextLocator() throws Exception {
		// Resets just before overflow: after MAX_VALUE - 1 is issued, the counter restarts at 0,
		// so MAX_VALUE itself is never returned.
		if (locatorCounter == Long.MAX_VALUE) {
			locatorCounter = 0;
		}
		// The post-increment returns the current value and then advances it, so the first locator
		// of a new DAO is 0.
		return new MessageLocator(new Long(locatorCounter++));
	}
	/**Returns the name of the incoming queue for the message.
	 * @param aMessage
	 * @return String
	 */
	private Object getIncomingQueue(OMS2OMSMessage aMessage) {
		// The "IN_" prefix is what the incoming processors filter on, so a queue named any other
		// way would never be scanned.
		return INCOMING_QUEUE_PREFIX + aMessage.getSourceDescriptor().toString();
	}
	/**Returns the name of the outgoing queue for the message.
	 * @param aMessage
	 * @return String
	 */
	private Object getOutgoingQueue(OMS2OMSMessage aMessage) {
		return OUTGOING_QUEUE_PREFIX + aMessage.getDestinationDescriptor().toString();
	}

	/**
	 * Takes over another instance's state by handing its queue DAO to init and copying its
	 * counter, so locators continue from aDAO's next value.
	 */
	public void init(RAMOMS2OMSDAO aDAO) {
		queue.init(aDAO.queue);
		locatorCounter = aDAO.locatorCounter;
	}
}

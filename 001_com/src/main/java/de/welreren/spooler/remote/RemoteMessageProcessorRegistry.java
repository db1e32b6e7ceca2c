/*
 * Routes each incoming remote message to the processor registered for its type. Messages whose
 * type has no registered processor go to a fallback processor. If no fallback has been set, the
 * first such message creates a default one, which rejects the message with an exception.
 */
package de.welreren.spooler.remote;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteMessageProcessorRegistry implements RemoteMessageProcessor
{
	private static final Logger log = Logger.getLogger("spooler.remote.message-processor-registry");
	/**
	 * Keyed by message type. A later addProcessor call with the same type replaces the earlier
	 * processor. Reads and writes both synchronize on this map.
	 */
	private Map<String, RemoteMessageProcessor> processors = new HashMap<String, RemoteMessageProcessor>();
	private RemoteMessageProcessor unknownMessageProcessor;

	public RemoteMessageProcessorRegistry()
	{}

	public void addProcessor(String aMessageType, RemoteMessageProcessor aProcessor)
	{
		synchronized (processors) {
			processors.put(aMessageType, aProcessor);
		}
	}

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
	{
		return getProcessor(aMessage).processMessage(aService, aMessage);
	}

	public void setUnknownMessageProcessor(RemoteMessageProcessor aProcessor)
	{
		unknownMessageProcessor = aProcessor;
	}
	
	private RemoteMessageProcessor getUnknownCommandProcessor()
	{
		// Created lazily, so a fallback set through setUnknownMessageProcessor before the first
		// unknown message is the one that gets used.
		if (unknownMessageProcessor == null)
		{
			log.warn("unknown message processor is NULL, default message processor will be created");
			unknownMessageProcessor = new DefaultUnknownMessageProcessor();
		}
		return unknownMessageProcessor;
	}

	protected RemoteMessageProcessor getProcessor(RemoteMessage aMessage)
	{
		synchronized (processors) {
			RemoteMessageProcessor result = processors.get(aMessage.getType());
			// The fallback is chosen only when the type has no entry or maps to null. For example,
			// a message of type "x" with nothing registered under "x" goes to the fallback.
			return result == null ? getUnknownCommandProcessor() : result;
		}
	}
	
	private static class DefaultUnknownMessageProcessor implements RemoteMessageProcessor
	{

		@Override
		public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception
		{
			// The failure carries the code "unknown-message-type", so the sender can tell an
			// unsupported type apart from a processing error.
			throw new RemoteMessageProcessorException("unknown message type[" + aMessage.getType() + "]").withCode("unknown-message-type");
		}
	}
}

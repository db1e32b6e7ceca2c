package de.welreren.spooler.remote;

/**
 * Handles one type of message received from a remote client. The returned message is the answer
 * to the client; null means there is no answer (or it was already sent through the service).
 */
public interface RemoteMessageProcessor
{
	/**
	 * A thrown RemoteMessageProcessorException carries the code and data shown to the client.
	 */
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception;
}

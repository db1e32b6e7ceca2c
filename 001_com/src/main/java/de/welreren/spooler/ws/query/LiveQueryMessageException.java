package de.welreren.spooler.ws.query;

/**
 * Thrown if it was not possible to send a message by {@link LiveQueryMessage#send(JmsTemplate, LiveQueryDestinationProducer)}
 * 
 * You can use the property {@link LiveQueryEntry} to retrive the originated query.
 */
public class LiveQueryMessageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the query whose send failed.
	 */
	private LiveQueryEntry entry;

	public LiveQueryMessageException( LiveQueryEntry aEntry, Throwable aError ) {
		super( aError.getMessage(), aError );
		entry = aEntry;
	}

	public LiveQueryEntry getEntry() {
		return entry;
	}
}

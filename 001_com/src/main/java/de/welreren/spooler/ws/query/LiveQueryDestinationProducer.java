package de.welreren.spooler.ws.query;

import javax.jms.Destination;

/**
 * ActiveMQ-Apollo and other Broker depend on JMS-Destinations. Every ActiveMQ/Apollo-Server have their own.
 * 
 * Because all logged in users have their own session-token and we can use these as the JQueue related name a
 * destination-naming can be controlled by an implementation of this interface.
 */
public interface LiveQueryDestinationProducer {

	/**
	 * Maps a session token to the destination that session's live-query updates are sent to.
	 */
	public Destination getDestination( String aSessionToken );

}

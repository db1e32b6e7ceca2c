/*
 * Maps a session token to a STOMP queue named "/queue/" plus the token, e.g. token abc gives
 * "/queue/abc".
 */
package de.welreren.spooler.ws.query;

import javax.jms.Destination;

import org.fusesource.stomp.jms.StompJmsDestination;

/**
 * Default JMS-Destination Producer for Apache ActiveMQ-Apollo.
 */
public class ApolloLiveQueryDestinationProducer implements LiveQueryDestinationProducer {

	@Override
	public Destination getDestination( String aSessionToken ) {
		return new StompJmsDestination( "/queue/" + aSessionToken );
	}

}

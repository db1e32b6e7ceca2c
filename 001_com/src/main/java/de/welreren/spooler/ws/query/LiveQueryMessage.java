/*
 * Carries one update to every live query it affects, sending the same update to each query's
 * session queue over JMS. Callers build it with the update, call schedule for each matching entry,
 * may check isUpdateDataEmpty or isQueriesEmpty to skip sending, then call send.
 */
package de.welreren.spooler.ws.query;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class LiveQueryMessage {

	private LiveQueryUpdate update;
	/**
	 * LiveQueryEntry keeps Object identity equality, so scheduling the same entry object twice
	 * sends only one message.
	 */
	private Set<LiveQueryEntry<?>> queries;

	public LiveQueryMessage( LiveQueryUpdate aUpdate ) {
		update = aUpdate;
		queries = new HashSet<LiveQueryEntry<?>>();
	}

	public void schedule( LiveQueryEntry<?> aQuery ) {
		queries.add( aQuery );
	}

	private boolean isEmptyCollectionOrMap( Serializable aData ) {
		if( aData instanceof Collection<?> ) {
			return ((Collection<?>) aData).isEmpty();
		}
		if( aData instanceof Map<?, ?> ) {
			return ((Map<?, ?>) aData).isEmpty();
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if update-data are empty or <code>null</code>.
	 */
	public boolean isUpdateDataEmpty() {
		// Only null, an empty Collection or an empty Map count as empty; any other value, e.g. a
		// blank String, is treated as data.
		return (update == null || update.getData() == null || isEmptyCollectionOrMap( update.getData() ));
	}

	public boolean isQueriesEmpty() {
		return queries.isEmpty();
	}

	public void send( JmsTemplate aJmsTemplate, LiveQueryDestinationProducer aDestinationProducer ) {
		for( LiveQueryEntry<?> query : queries ) {
			try {
				aJmsTemplate.send( aDestinationProducer.getDestination( query.getID().getSessionToken() ), new LiveQueryMessageCreator(
						query, update ) );
			} catch( Throwable t ) {
				// The first failure ends the loop, so later queries get no message; the exception
				// carries the failing entry.
				throw new LiveQueryMessageException( query, t );
			}
		}
	}

	private static class LiveQueryMessageCreator implements MessageCreator {

		private final LiveQueryEntry<?> query;
		private final LiveQueryUpdate update;

		private LiveQueryMessageCreator( LiveQueryEntry<?> aQuery, LiveQueryUpdate aUpdate ) {
			query = aQuery;
			update = aUpdate;
		}

		@Override
		public Message createMessage( Session aSession ) throws JMSException {
			ObjectMessage msg = aSession.createObjectMessage( update );
			// A session queue receives messages for all of that session's queries, so this
			// property tells consumers which query id the update is for.
			msg.setStringProperty( "OMSLiveQuery", query.getID().getID() );
			return msg;
		}
	}
}

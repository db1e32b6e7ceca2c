/*
 * Prevayler transaction that appends one event to the queue held as the prevalent system and
 * returns that event; it is serialized into the journal and replayed on restart, so its fields
 * must stay serialization-compatible.
 */
package de.welreren.spooler.ws.search.prevayler;

import de.welreren.spooler.ws.search.IndexEvent;
import de.welreren.spooler.ws.search.IndexEventQueue;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Prevayler add-event transaction.
 */
public class AddEvent_TX implements TransactionWithQuery {

	private static final long serialVersionUID = 0L;

	private final IndexEvent event;

	public AddEvent_TX(IndexEvent aEvent) {
		event = aEvent;
	}

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
		((IndexEventQueue)aSystem).add(event);
  	return event;
  }
}

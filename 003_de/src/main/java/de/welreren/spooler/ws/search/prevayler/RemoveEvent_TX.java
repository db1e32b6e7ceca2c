package de.welreren.spooler.ws.search.prevayler;

import de.welreren.spooler.ws.search.IndexEventBatch;
import de.welreren.spooler.ws.search.IndexEventQueue;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Prevayler remove-event transaction.
 */
public class RemoveEvent_TX implements TransactionWithQuery  {

	private static final long serialVersionUID = 0L;

	private final int eventsNumber;

	public RemoveEvent_TX(int aEventsNumber) {
		eventsNumber = aEventsNumber;
	}

  /**
   * Drops the given number of events from the head of the queue and returns that count.
   */
  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
  	((IndexEventQueue)aSystem).remove(new IndexEventBatch(eventsNumber, null));
  	return eventsNumber;
  }

}

package de.welreren.spooler.ws.search.prevayler;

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
   * Makes no change to the system; it only returns the requested count.
   */
  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
  	return eventsNumber;
  }

}

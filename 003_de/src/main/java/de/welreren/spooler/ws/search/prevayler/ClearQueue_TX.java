/*
 * Prevayler transaction that empties the queue held as the prevalent system and returns that
 * queue; it carries no fields, so replaying it from the journal clears whatever was queued at that
 * point.
 */
package de.welreren.spooler.ws.search.prevayler;

import de.welreren.spooler.ws.search.IndexEventQueue;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Prevayler clear-queue transaction.
 */
public class ClearQueue_TX implements TransactionWithQuery {

	private static final long serialVersionUID = 0L;

	public ClearQueue_TX() {
	}


  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception {
  	IndexEventQueue queue = (IndexEventQueue)aSystem;
		queue.clear();
  	return queue;
  }
}

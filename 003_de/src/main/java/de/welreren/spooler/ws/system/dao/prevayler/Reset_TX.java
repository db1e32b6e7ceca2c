package de.welreren.spooler.ws.system.dao.prevayler;

import de.welreren.spooler.ws.system.SystemDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Prevayler transaction that resets the prevalent SystemDAO to its stored initial value and
 * returns that value as a Long. The value is held in a final field, so a replayed transaction
 * repeats the same reset.
 */
public class Reset_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0L;

	private final long initialValue;

	public Reset_TX(long aInitialValue) {
		initialValue = aInitialValue;
	}

	public Object executeAndQuery(final Object aSystem, final Date aDate) throws Exception {
		((SystemDAO)aSystem).reset(initialValue);
		return Long.valueOf(initialValue);		
	}

}

package de.welreren.spooler.ws.system.dao.prevayler;

import de.welreren.spooler.ws.system.SystemDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Prevayler transaction that calls next() on the prevalent SystemDAO and returns the result, so
 * each advance is journaled and replayed on restart.
 */
public class Next_TX implements TransactionWithQuery {
	private static final long serialVersionUID = 0L;

	public Object executeAndQuery(final Object aSystem, final Date aDate) throws Exception {
		return ((SystemDAO)aSystem).next();
	}

}

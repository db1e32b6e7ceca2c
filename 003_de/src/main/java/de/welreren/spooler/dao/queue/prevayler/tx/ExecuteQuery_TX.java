/*
 * Runs a caller-supplied query against the prevalent RAMQueueDAO inside a Prevayler transaction
 * and hands back whatever the query returns.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.QueueDAOQueryInt;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.io.Serializable;
import java.util.Date;

import org.prevayler.TransactionWithQuery;

/**
 * Transaction to execute a query on a RAMQueueDAO system
 */
public class ExecuteQuery_TX implements TransactionWithQuery
{  private static final long serialVersionUID = 0L;

  private final QueueDAOQueryInt query;

  public ExecuteQuery_TX(QueueDAOQueryInt aQuery)
  {
    if (aQuery == null)
      throw new IllegalArgumentException("query can't be NULL");
    // The transaction, and the query it holds, is serialized when Prevayler journals it, so a
    // query that is not serializable is rejected here at construction instead of failing later.
    if (!(aQuery instanceof Serializable))
      throw new IllegalArgumentException("query is not serializable: " + aQuery.getClass().getName());

    query = aQuery;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    return ((RAMQueueDAO)aSystem).execute(query);
  }
}

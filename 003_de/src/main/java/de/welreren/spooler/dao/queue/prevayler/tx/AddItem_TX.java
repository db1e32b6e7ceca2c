/*
 * Wraps adding an item to a named queue as a Prevayler transaction, applied to the prevalent
 * RAMQueueDAO when it is executed or replayed.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class AddItem_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;

  public AddItem_TX(Object aQueue, Object aItem)
  {
    queue = aQueue;
    item = aItem;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    ((RAMQueueDAO)aSystem).add(queue, item);
    // Appending has no result to report, so null is returned.
    return null;
  }
}

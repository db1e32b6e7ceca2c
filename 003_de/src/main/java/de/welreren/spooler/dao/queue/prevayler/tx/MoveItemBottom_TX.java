/*
 * Prevayler transaction that moves an item to the last position of a named queue in the prevalent
 * RAMQueueDAO.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class MoveItemBottom_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;

  public MoveItemBottom_TX(Object aQueue, Object aItem)
  {
    queue = aQueue;
    item = aItem;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    // Returns the MoveResult with the item's old and new index; an item not in the queue throws
    // IllegalArgumentException.
    return ((RAMQueueDAO)aSystem).moveBottom(queue, item);
  }
}

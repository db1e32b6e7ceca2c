/*
 * Prevayler transaction that moves an item one position toward the front of a named queue in the
 * prevalent RAMQueueDAO.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class MoveItemUp_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;

  public MoveItemUp_TX(Object aQueue, Object aItem)
  {
    queue = aQueue;
    item = aItem;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    // The move stops at index 0; the returned MoveResult holds old and new index, which are equal
    // when nothing moved.
    return ((RAMQueueDAO)aSystem).moveUp(queue, item);
  }
}

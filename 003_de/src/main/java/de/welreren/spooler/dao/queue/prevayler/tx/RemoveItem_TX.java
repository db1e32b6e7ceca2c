/*
 * Prevayler transaction that deletes an item from a named queue in the prevalent RAMQueueDAO,
 * together with the property map stored for that item.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class RemoveItem_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;

  public RemoveItem_TX(Object aQueue, Object aItem)
  {
    queue = aQueue;
    item = aItem;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    ((RAMQueueDAO)aSystem).remove(queue, item);
    // Removal reports nothing, so null is returned.
    return null;
  }
}

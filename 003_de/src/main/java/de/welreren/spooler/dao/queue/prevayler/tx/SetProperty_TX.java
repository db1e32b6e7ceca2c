/*
 * Prevayler transaction that stores one key/value property on a queue item in the prevalent
 * RAMQueueDAO, leaving the item's other properties intact.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class SetProperty_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;
  private final Object key;
  private final Object value;

  public SetProperty_TX(Object aQueue, Object aItem, Object aKey, Object aValue)
  {
    queue = aQueue;
    item = aItem;
    key = aKey;
    value = aValue;
  }

  /**
   * An existing value under the same key is overwritten; the item's property map is created on
   * first use.
   */
  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    ((RAMQueueDAO)aSystem).setProperty(queue, item, key, value);
    return null;
  }
}

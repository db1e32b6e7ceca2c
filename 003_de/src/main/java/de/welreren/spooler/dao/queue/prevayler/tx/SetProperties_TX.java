/*
 * Prevayler transaction that replaces the whole property map of one queue item in the prevalent
 * RAMQueueDAO.
 */
package de.welreren.spooler.dao.queue.prevayler.tx;

import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.util.Date;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class SetProperties_TX implements TransactionWithQuery
{
  private static final long serialVersionUID = 0L;

  private final Object queue;
  private final Object item;
  /**
   * Held by reference as passed; when executed, its entries replace every property the item had,
   * so keys missing here are dropped.
   */
  private final Map    properties;

  public SetProperties_TX(Object aQueue, Object aItem, Map aProperties)
  {
    queue = aQueue;
    item = aItem;
    properties = aProperties;
  }

  public Object executeAndQuery(Object aSystem, Date aDate) throws Exception
  {
    ((RAMQueueDAO)aSystem).setProperties(queue, item, properties);
    return null;
  }
}

/*
 * Keeps all queues and item properties in memory in two HashMaps, which the transaction classes
 * change through add, remove, the move methods and the property setters. Queues are Lists looked
 * up by name and created empty on first access, even by read-only calls such as size or peek. Item
 * properties live in a separate map under a key built from hash codes. Reads hand out copies of
 * lists and property maps.
 */
package de.welreren.spooler.dao.queue.ram;

import de.welreren.spooler.dao.queue.AbstractQueueDAO;
import de.welreren.spooler.dao.queue.MoveResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RAMQueueDAO extends AbstractQueueDAO implements Serializable
{
  private static final long serialVersionUID = 0L;

  /**
   * Maps a queue name to the List of its items, in queue order.
   */
  protected Map queues = new HashMap();
  /**
   * Maps a getPropertiesKey string to that item's own HashMap of properties.
   */
  protected Map properties = new HashMap();

  /**
   * Assigns the other DAO's maps by reference, so both objects afterwards read and write the same
   * state.
   */
  public void init(RAMQueueDAO aDAO)
  {
    queues = aDAO.queues;
    properties = aDAO.properties;
  }

  public MoveResult moveUp(Object aQueue, Object aItem) throws Exception
  {
    List queue = getQueue(aQueue);
    int oldIndex = queue.indexOf(aItem);
    if (oldIndex < 0)
      throw new IllegalArgumentException("can't find item: " + aItem + " in queue: " + aQueue);

    // Clamped at index 0, so the first item stays put and MoveResult(0, 0) is returned.
    int newIndex = Math.max(oldIndex - 1, 0);
    if (oldIndex != newIndex)
    {
      queue.remove(oldIndex);
      queue.add(newIndex, aItem);
    }

    return new MoveResult(oldIndex, newIndex);
  }

  public MoveResult moveDown(Object aQueue, Object aItem) throws Exception
  {
    List queue = getQueue(aQueue);
    int oldIndex = queue.indexOf(aItem);
    if (oldIndex < 0)
      throw new IllegalArgumentException("can't find item: " + aItem + " in queue: " + aQueue);

    // Clamped at the last index: in a list of 3, an item at index 2 stays at 2.
    int newIndex = Math.min(oldIndex + 1, queue.size() - 1);
    if (oldIndex != newIndex)
    {
      queue.remove(oldIndex);
      queue.add(newIndex, aItem);
    }

    return new MoveResult(oldIndex, newIndex);
  }

  public MoveResult moveTop(Object aQueue, Object aItem) throws Exception
  {
    List queue = getQueue(aQueue);
    int oldIndex = queue.indexOf(aItem);
    if (oldIndex < 0)
      throw new IllegalArgumentException("can't find item: " + aItem + " in queue: " + aQueue);

    int newIndex = 0;
    if (oldIndex != newIndex)
    {
      queue.remove(oldIndex);
      queue.add(0, aItem);
    }

    return new MoveResult(oldIndex, newIndex);
  }

  public MoveResult moveBottom(Object aQueue, Object aItem) throws Exception
  {
    List queue = getQueue(aQueue);
    int oldIndex = queue.indexOf(aItem);
    if (oldIndex < 0)
      throw new IllegalArgumentException("can't find item: " + aItem + " in queue: " + aQueue);

    // Example: size 5, item at 1 gives newIndex 4; after the removal the list holds 4 items, so
    // add(4, item) appends it.
    int newIndex = queue.size() - 1;
    if (oldIndex != newIndex)
    {
      queue.remove(oldIndex);
      queue.add(newIndex, aItem);
    }

    return new MoveResult(oldIndex, newIndex);
  }

  public void setProperty(Object aQueue, Object aItem, Object aKey, Object aValue) throws Exception
  {
    getPropertiesMap(aQueue, aItem).put(aKey, aValue);
  }

  public Object getProperty(Object aQueue, Object aItem, Object aKey) throws Exception
  {
    return getPropertiesMap(aQueue, aItem).get(aKey);
  }

  public void setProperties(Object aQueue, Object aItem, Map aProperties) throws Exception
  {
    Map p = getPropertiesMap(aQueue, aItem);
    p.clear();
    p.putAll(aProperties);
  }

  public Map getProperties(Object aQueue, Object aItem) throws Exception
  {
    // Returns a copy, so changes to the result do not reach the stored properties.
    return new HashMap(getPropertiesMap(aQueue, aItem));
  }

  public Object peek(Object aQueue) throws Exception
  {
    List queue = getQueue(aQueue);
    // An empty queue yields null instead of throwing.
    return queue.isEmpty() ? null : queue.get(0);
  }

  public boolean isEmpty(Object aQueue) throws Exception
  {
    return getQueue(aQueue).isEmpty();
  }

  public int size(Object aQueue) throws Exception
  {
    return getQueue(aQueue).size();
  }

  public boolean contains(Object aQueue, Object aItem) throws Exception
  {
    return getQueue(aQueue).contains(aItem);
  }

  public Collection iterate(Object aQueue) throws Exception
  {
    return new ArrayList(getQueue(aQueue));
  }

  public Collection iterateQueueNames() throws Exception
  {
    List result = new ArrayList(queues.keySet());
    // Collections.sort needs mutually comparable queue names, otherwise it throws
    // ClassCastException.
    Collections.sort(result);
    return result;
  }

  public void add(Object aQueue, Object aItem) throws Exception
  {
    getQueue(aQueue).add(aItem);
  }

  public void remove(Object aQueue, Object aItem) throws Exception
  {
    // List.remove(Object) drops the first equal occurrence; the item's property map is then
    // discarded too.
    getQueue(aQueue).remove(aItem);
    properties.remove(getPropertiesKey(aQueue, aItem));
  }

  // implementation

  protected List getQueue(Object aQueue)
  {
    List result = (List)queues.get(aQueue);
    // A missing queue is created and registered, so later lookups by the same name see this list.
    if (result == null)
    {
      result = new ArrayList();
      queues.put(aQueue, result);
    }
    return result;
  }

  protected Map getPropertiesMap(Object aQueue, Object aItem)
  {
    Object key = getPropertiesKey(aQueue, aItem);
    Map result = (Map)properties.get(key);
    if (result == null)
    {
      result = new HashMap();
      properties.put(key, result);
    }
    return result;
  }

  protected Object getPropertiesKey(Object aQueue, Object aItem)
  {
    // Example: queue hash 7 and item hash 42 give the key "7@42"; a null queue or item throws
    // NullPointerException.
    return aQueue.hashCode() + "@" + aItem.hashCode();
  }
}

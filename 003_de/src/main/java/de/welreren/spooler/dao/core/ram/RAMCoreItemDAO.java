/*
 * Keeps CoreItem records in memory in an insertion-ordered list, and is serializable so a whole
 * instance can be stored. add does no duplicate check. Removal and both lookups scan the list
 * linearly and act on the first match only.
 */
package de.welreren.spooler.dao.core.ram;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import de.welreren.spooler.dao.core.CoreItem;
import de.welreren.spooler.dao.core.CoreItemDAOInt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RAMCoreItemDAO implements CoreItemDAOInt, Serializable
{
  private static final long serialVersionUID = 0;
  
  /**
   * Holds CoreItem objects only, since every read casts to CoreItem.
   */
  private List items = new ArrayList();
  
  @Override
  public void add( CoreItem aItem ) throws Exception
  {
    items.add( aItem );
  }

  @Override
  public void remove( JobLocator aLocator ) throws Exception
  {
    Iterator it = items.iterator();
    while ( it.hasNext() )
    {
      CoreItem coreItem = (CoreItem) it.next();
      if ( coreItem.getJobLocator().equals( aLocator ) )
      {
        it.remove();
        // Stops after the first match, so a second item with the same locator stays in the list.
        break;
      }
    }
  }

  @Override
  public CoreItem findByJobLocator( JobLocator aLocator ) throws Exception
  {
    CoreItem result = null;
    
    Iterator it = items.iterator();
    // Stops at the first match; returns null if none matches.
    while ( it.hasNext() && result == null )
    {
      CoreItem item = (CoreItem) it.next();
      if ( item.getJobLocator().equals( aLocator ) )
      {
        result = item;
      }
    }
      
    return result;
  }

  @Override
  public CoreItem findByInputInterfaceJobID( InputInterfaceJobID aInterfaceJobID ) throws Exception
  {
    CoreItem result = null;
    
    Iterator it = items.iterator();
    while ( it.hasNext() && result == null )
    {
      CoreItem item = (CoreItem) it.next();
      if ( item.getInterfaceJobID().equals( aInterfaceJobID ) )
      {
        result = item;
      }
    }
      
    return result;
  }

  @Override
  public int size() throws Exception
  {
    return items.size();
  }

  @Override
  public Collection iterate() throws Exception
  {
    // Returns a copy, so callers can change it without touching items.
    return new ArrayList( items );
  }

  @Override
  public Collection iterate( int aOffset, int aRecordsNumber ) throws Exception
  {
    List result = new ArrayList();

    // A negative offset is clamped to 0.
    aOffset = ( aOffset < 0 ? 0 : aOffset );

    // With 5 items, offset 3 and count 10, indices 3 and 4 are read, giving 2 entries. An offset
    // past the end or a count of 0 or less gives an empty list. Unlike iterate(), this adds job
    // locators, not CoreItems.
    for ( int i = aOffset, maxN = items.size(); aRecordsNumber > 0 && i < maxN; i++, aRecordsNumber-- )
    {
      result.add( ( (CoreItem) items.get( i ) ).getJobLocator() );
    }
    
    return result;
  }
}

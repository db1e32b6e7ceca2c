/*
 * Storage operations for CoreItem records: add, remove by job locator, lookup by locator or
 * interface job ID, count, and listing either all records or one page of them.
 */
package de.welreren.spooler.dao.core;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import java.util.Collection;

public interface CoreItemDAOInt
{
  void add( CoreItem aItem ) throws Exception;

  void remove( JobLocator aLocator ) throws Exception;

  CoreItem findByJobLocator( JobLocator aLocator ) throws Exception;

  CoreItem findByInputInterfaceJobID( InputInterfaceJobID aInterfaceJobID ) throws Exception;

  int size() throws Exception;
  
  Collection iterate() throws Exception;

  Collection iterate( int aOffset, int aRecordsNumber ) throws Exception;
}

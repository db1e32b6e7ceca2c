/*
 * Serializable record that ties a job locator to an input interface job ID, with a queue name that
 * can be set later. equals compares all three fields and treats two null queue names as equal, and
 * hashCode mixes the same three with the factor 29. Because the queue name takes part in both,
 * calling setQueueName on an item already held in a hash-based collection changes its hash. The
 * constructor does no null check, yet equals and hashCode call methods on the locator and the ID,
 * so both must be non-null.
 */
package de.welreren.spooler.dao.core;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import java.io.Serializable;

public class CoreItem implements Serializable
{
  private static final long serialVersionUID = 0;

  private final JobLocator jobLocator;
  private final InputInterfaceJobID interfaceJobID;
  /**
   * The only mutable field; null until setQueueName is called.
   */
  private String queueName;

  public CoreItem( JobLocator aJobLocator, InputInterfaceJobID aInterfaceJobID )
  {
    jobLocator = aJobLocator;
    interfaceJobID = aInterfaceJobID;
  }

  public JobLocator getJobLocator()
  {
    return jobLocator;
  }

  public InputInterfaceJobID getInterfaceJobID()
  {
    return interfaceJobID;
  }

  public String getQueueName()
  {
    return queueName;
  }

  public void setQueueName( String queueName )
  {
    this.queueName = queueName;
  }

  @Override
  public boolean equals( Object aItem )
  {
    if ( this == aItem )
    {
      return true;
    }

    // instanceof is false for null, so equals(null) returns false here.
    if ( !( aItem instanceof CoreItem ) )
    {
      return false;
    }

    CoreItem coreItem = (CoreItem) aItem;

    if ( !interfaceJobID.equals( coreItem.interfaceJobID ) )
    {
      return false;
    }

    if ( !jobLocator.equals( coreItem.jobLocator ) )
    {
      return false;
    }

    // the queue name is optional and may not be set yet
    if ( queueName == null ? coreItem.queueName != null : !queueName.equals( coreItem.queueName ) )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = jobLocator.hashCode();
    result = 29 * result + interfaceJobID.hashCode();
    // A null queue name contributes 0, matching equals, where two null names count as equal.
    result = 29 * result + ( queueName != null ? queueName.hashCode() : 0 );
    return result;
  }
}

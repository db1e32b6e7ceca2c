/*
 * Serializable record of one timed execution, holding an id, an execution identifier with details,
 * and start and stop times. The start is fixed at construction and the stop is set later, with the
 * duration derived from both.
 */
package de.welreren.spooler.monitor;

import java.io.Serializable;

public class ExecutionPoint implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private long id;
  private String executionID;
  private String executionDetails;
  private long executionStart;
  private long executionStop;
  
  public ExecutionPoint(long aID, String aExecutionPointID, String aExecutionPointDetails, long aExecutionStart)
  {
    id = aID;
    executionID = aExecutionPointID;
    executionDetails = aExecutionPointDetails;
    executionStart = aExecutionStart;
  }
  
  public long getID()
  {
    return id;
  }
  
  public String getExecutionID()
  {
    return executionID;
  }
  
  public String getExecutionDetails()
  {
    return executionDetails;
  }
  
  public long getExecutionTime()
  {
    // Until setExecutionStop is called the stop is 0, so the result is the negated start: a start
    // of 1000 gives -1000.
    return executionStop - executionStart;
  }
  
  public long getExecutionStop()
  {
    return executionStop;
  }
  
  public void setExecutionStop(long aExecutionStop)
  {
    executionStop = aExecutionStop;
  }
  
  public long getExecutionStart()
  {
    return executionStart;
  }
}

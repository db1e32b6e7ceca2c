/*
 * Carries a job state change between two printers: the local job's locator, the remote job's
 * locator and host, and the state before and after. Every field is set through a plain setter with
 * no checks, and each stays null or 0 until set.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 * Indicates a change of the associated Job's state. 
 * 
 */
public class O2OJobStateUpdatedCommand implements O2OCommandInt {
  public static final String COMMAND = "O2OJobStateUpdatedCommand";
  private JobLocator jobLocator;
  private JobLocator remoteJobLocator;
  private String remoteHost;
  /**
   * Both states are plain ints with no range check, so whatever the sender set is returned
   * unchanged.
   */
  private int oldState;
  private int newState;
  
  public String getCommand() {
    return COMMAND;
  }
  
  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public void setJobLocator(JobLocator aJobLocator) {
    this.jobLocator = aJobLocator;
    
  }
  
  public int getNewState() {
    return newState;
  }
  public void setNewState(int newState) {
    this.newState = newState;
  }
  public int getOldState() {
    return oldState;
  }
  public void setOldState(int oldState) {
    this.oldState = oldState;
  }
  
  public String getRemoteHost() {
    return remoteHost;
  }
  
  public JobLocator getRemoteJobID() {
    return remoteJobLocator;
  }
  
  public void setRemoteHost(String aHostName) {
    this.remoteHost = aHostName;
  }
  
  public void setRemoteJobID(JobLocator aJobLocator) {
    this.remoteJobLocator = aJobLocator;
  }
  
  
  
}

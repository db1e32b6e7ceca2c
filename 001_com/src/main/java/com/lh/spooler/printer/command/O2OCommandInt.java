package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 *Printer-2-Printer-Command. 
 *  
 *
 */
public interface O2OCommandInt extends CommandInt
{
  /**
   * Returns a JobLocator that identifies the active job on the other printer of this p2p-connection.
   * @return the JobLocator of the remote Job
   */ 
  public JobLocator getRemoteJobID();
  
  /**
   * Sets the JobLocator of the remote job that is affected by this command.
   * @param aJobLocator the JobLocator of the remote job
   */ 
  public void setRemoteJobID(JobLocator aJobLocator);
  
  /**
   * Returns the hostname of the other printserver.
   * @return a String, containing the hostname
   */ 
  public String getRemoteHost();
  
  /**
   * Sets the hostname of the other printserver.
   * @param aHostName the hostname of the other printserver
   */ 
  public void setRemoteHost(String aHostName);
}

package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 * The root interface for all commands that can be send to or received from a Printer.
 *
 */
public interface CommandInt {
  /**
   * Returns a String value, that determines the concrete command, represented by the implementing class.
   * @return an arbitrary String value
   */ 
  public String getCommand();

  /**
   * Sets the JobLocator for the command. This is the JobLocator of the SpoolJob, this commands
   * belongs to. 
   * @param aJobLocator the JobLocator that identifies the SpoolJob, this command belongs to
   */ 
  public void setJobLocator(JobLocator aJobLocator);
  
  /**
   * Returns the JobLocator for the command. This is the JobLocator of the SpoolJob, this commands
   * belongs to. 
   * @return the JobLocator that identifies the SpoolJob, this command belongs to
   */ 
  public JobLocator getJobLocator();
}

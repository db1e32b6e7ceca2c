/*
 * Represents a timeout while talking to a printer as a PJL command, so it can be handled like
 * other commands. It carries only the string given to init and a job locator, both null until set.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 * Represents a timeout-event, that occured during communication with a printer.
 * 
 */
public class TimeoutCommand implements PJLCommandInt {
  public static final String COMMAND = "timeout";
  private String commandString;
  private JobLocator jobLocator;
  

  public String getCommand() {
    return COMMAND;
  }

  public String getCommandString() {
    return commandString;
  }
  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public void init(String commandString) {
    this.commandString = commandString;
    
  }

  public void setJobLocator(JobLocator aJobLocator) {
    this.jobLocator = aJobLocator;
    
  }
  
  
}

/*
 * Represents any PJL message without a registered class; it stores the raw string from init and
 * parses nothing. Its COMMAND text equals the name PJLCommandFactory.getCommandName returns for a
 * null string.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 * Represents a PJLCommand of unknown type.
 * 
 */
public class UnknownPJLCommand implements PJLCommandInt {
  public static final String COMMAND = "UnknowPJLCommand";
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
    this.jobLocator=aJobLocator;
  }

}

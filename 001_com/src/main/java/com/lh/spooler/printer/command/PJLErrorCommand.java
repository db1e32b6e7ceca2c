/*
 * Holds an error on the printer connection as a PJL command, so it can travel the same path as
 * commands the printer sent. The two init overloads fill separate fields: init(String) sets only
 * the command string, and init(String, Exception) sets only the message and exception. The other
 * fields stay null until set.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

/**
 * Represents a error of the printer connection.
 * 
 */
public class PJLErrorCommand implements PJLCommandInt {
  public static final String COMMAND = "PJLErrorCommand";
  private String commandString;
  private String errorMessage;
  private Exception exception;
  private JobLocator jobLocator;
  

  public String getCommand() {
    return COMMAND;
  }

  public String getCommandString() {
    return commandString;
  }

  public void init(String commandString) {
    this.commandString = commandString;
  }
  
  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public void setJobLocator(JobLocator aJobLocator) {
    this.jobLocator = aJobLocator;
    
  }
  
  
  public void init(String aErrorMessage, Exception aException) {
    this.errorMessage = aErrorMessage;
    this.exception = aException;
    
  }
  
  public Exception getException() {
    return this.exception;
  }
  
  public String getErrorMessage() {
    return errorMessage;
  }
}

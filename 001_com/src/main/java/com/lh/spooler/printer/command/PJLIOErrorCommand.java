/*
 * An I/O error that differs from its parent only in the name getCommand reports.
 */
package com.lh.spooler.printer.command;

/**
 * Represents an I/O-Error.
 * 
 */
public class PJLIOErrorCommand extends PJLErrorCommand {
  public static final String COMMAND = "PJLIOErrorCommand";
  
  public String getCommand() {
    return COMMAND;
  }
}

package com.lh.spooler.printer.command;

/**
 * Commands Visitor (the "Visitor" in "Visitor-Pattern").
 * 
 */
public interface PJLCommandProcessorInt {
  /**
   * Takes a command as parameter and processes it.
   * @param aCommand the PJLCommandInt instance
   */
  public void process(PJLCommandInt aCommand);
}

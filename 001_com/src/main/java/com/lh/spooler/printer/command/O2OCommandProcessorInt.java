package com.lh.spooler.printer.command;

/**
 * P2P-Command Processor.
 * 
 */
public interface O2OCommandProcessorInt {
  /**
   * Takes a command as parameter and processes it.
   * @param aCommand the O2OCommandInt instance
   */
  public void process(O2OCommandInt aCommand);
}

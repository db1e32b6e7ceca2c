package com.lh.spooler.printer.command;

/**
 * The root interface for all PJL-commands.
 * 
 */
public interface PJLCommandInt extends CommandInt{
  /**
   * Returns the PJLCommand as a String.
   * @return the command as a String
   */ 
  public String getCommandString();
  
  /**
   * Initializes the command with the commandString passed as parameter.
   * This method is called during PJLCommand-creation, it's invoked by the factory-method
   * PJLCommandFactory.getCommand(String aCommandString).
   * An implementation should parse the commandString here, and use this information thereof.
   * The parameter will be saved into a member variable of the implementing class and can be 
   * accessed using the getCommandString()-method. 
   *
   */
  public void init(String commandString);
}

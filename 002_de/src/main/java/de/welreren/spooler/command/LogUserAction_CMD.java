package de.welreren.spooler.command;

/**
 * Request to log a user action
 *
 */
public class LogUserAction_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;
  
  private String message;

  /**
   * Request to log a user action
   * @param aMessage to be logged.
   */
  public LogUserAction_CMD ( String aMessage ) {
    // The message is stored unchecked. A null message makes toString return null.
    message = aMessage;
  }

  /**
   * toString returns the logged message itself, not a command name, so logging this command prints
   * the user action text.
   */
  public String toString() {
    return message;
  }
}

/*
 * Serializable spooler command that only carries a message string, fixed at construction and read
 * back through getMessage.
 */
package de.welreren.spooler.command;

/**
 * Wrapper to hold result message
 *
 */
public class AccessDenied_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private final String message;

  public AccessDenied_CMD(String aMessage) {
    this.message = aMessage;
  }

  public String getMessage() {
    return message;
  }
}

/*
 * Serializable spooler command reporting a failed printer import through its session identifier
 * and a message text, both fixed at construction and read through getters.
 */
package de.welreren.spooler.command;

public class SetPrinterImportFailed_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private String message;
  private Object sessionID;

  public SetPrinterImportFailed_CMD(Object aSessionID, String aMessage) {
    sessionID = aSessionID;
    message = aMessage;
  }

  public String getMessage() {
    return message;
  }

  public Object getSessionID() {
    return sessionID;
  }
}

/*
 * Serializable spooler command that only carries a session identifier, kept as an untyped Object.
 */
package de.welreren.spooler.command;

public class SetPrinterImportStarted_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private Object sessionID;

  public SetPrinterImportStarted_CMD(Object aSessionID) {
    sessionID = aSessionID;
  }

  public Object getSessionID() {
    return sessionID;
  }
}

/*
 * Serializable spooler command carrying the session identifier of a printer import, held as an
 * untyped Object and returned unchanged.
 */
package de.welreren.spooler.command;

/**
 * Cancel printer import 
 *
 */
public class CancelPrinterImport_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private Object sessionID;

  public CancelPrinterImport_CMD(Object aSessionID) {
    sessionID = aSessionID;
  }

  public Object getSessionID() {
    return sessionID;
  }
}

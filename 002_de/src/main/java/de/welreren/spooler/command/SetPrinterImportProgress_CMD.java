/*
 * Serializable spooler command carrying a session identifier and a count of imported printers,
 * both set in the constructor and read through getters.
 */
package de.welreren.spooler.command;

public class SetPrinterImportProgress_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private int numberOfPrinterImported;

  private Object sessionID;

  /**
   * The count is stored without any range check.
   */
  public SetPrinterImportProgress_CMD(Object aSessionID, int aNumberOfPrintersImported) {
    sessionID = aSessionID;
    numberOfPrinterImported = aNumberOfPrintersImported;
  }

  public int getNumberOfPrinterImported() {
    return numberOfPrinterImported;
  }

  public Object getSessionID() {
    return sessionID;
  }
}

/*
 * Serializable spooler command reporting a cancelled printer import. It carries the session
 * identifier, the count of printers imported, the count that could not be imported and a log file
 * URL. All four are set once in the constructor and exposed through getters.
 */
package de.welreren.spooler.command;

import java.net.URL;

public class SetPrinterImportCanceled_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private int numberOfPrintersImportedSuccessfully;
  private int numberOfPrintersUnableToImport;
  private URL linkToLogFile;

  private Object sessionID;

  /**
   * Counts are stored exactly as given with no range check, so negative values, or a null URL or
   * session, pass through unchanged.
   */
  public SetPrinterImportCanceled_CMD(Object aSessionID, int aNumberOfPrinterImportedSuccessfully,
      int aNumberOfPrintersUnableToImport, URL aLinkToLogFile) {
    sessionID = aSessionID;
    linkToLogFile = aLinkToLogFile;
    numberOfPrintersImportedSuccessfully = aNumberOfPrinterImportedSuccessfully;
    numberOfPrintersUnableToImport = aNumberOfPrintersUnableToImport;
  }

  public Object getSessionID() {
    return sessionID;
  }

  public URL getLinkToLogFile() {
    return linkToLogFile;
  }

  public int getNumberOfPrintersImportedSuccessfully() {
    return numberOfPrintersImportedSuccessfully;
  }

  public int getNumberOfPrintersUnableToImport() {
    return numberOfPrintersUnableToImport;
  }
}

/*
 * Serializable spooler command reporting a completed printer import. It carries the session
 * identifier, the counts of printers imported and not imported, and a URL to a log file. All four
 * are assigned in the constructor and only read afterwards through getters.
 */
package de.welreren.spooler.command;

import java.net.URL;

/**
 * Tell the spooler that printer import is complete 
 *
 */
public class SetPrinterImportCompleted_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private int numberOfPrintersImportedSuccessfully;
  private int numberOfPrintersUnableToImport;
  private URL linkToLogFile;

  private Object sessionID;

  /**
   * Argument order is session, successful count, failed count, log URL, the same as
   * SetPrinterImportCanceled_CMD. No value is checked, so zero, negative or null inputs are kept
   * as given.
   */
  public SetPrinterImportCompleted_CMD(Object aSessionID, int aNumberOfPrinterImportedSuccessfully,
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

/*
 * Checked exception for a printer name that is already in use; the message puts the name after a
 * fixed prefix, and getPrinterName returns the name exactly as it was passed in.
 */
package de.welreren.spooler.printer.exception;

/**
 * PrinterNameInUseException.
 * 
 */
public class PrinterNameInUseException extends Exception {
  private static final long serialVersionUID = 1L;
  
  private String printerName;
  
  /**
   * @param aName Printer-Name
   */
  public PrinterNameInUseException(String aName) {
    super ("printer name already in use - " + aName);
    this.printerName = aName;
  } // PrinterNameInUseException

  /**
   * @return the Printer-Name 
   */
  public String getPrinterName() {
    return this.printerName;
  } // getPrinterName

}

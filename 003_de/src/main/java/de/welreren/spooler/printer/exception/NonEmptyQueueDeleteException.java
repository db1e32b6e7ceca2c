package de.welreren.spooler.printer.exception;

import de.welreren.spooler.printer.PrinterDescriptor;

/**
 * NonEmptyQueueDeleteException. Printer queue is not empty
 * and is to be deleted.
 *
 */
public class NonEmptyQueueDeleteException extends Exception {
  private static final long serialVersionUID = 1L;
  
  /**
   * The name of the printer which was not deleted.
   */
  private String printerName;
  
  /**
   * @param aPrinter the printer which was not deleted
   */
  public NonEmptyQueueDeleteException(PrinterDescriptor aPrinter) {
    // The printer name is read twice, once for the message and once for the field, so both show
    // the same value only if getName returns the same name each time.
    super ("queue is not empty: " + aPrinter.getName());
    this.printerName = aPrinter.getName();
  } // NonEmptyQueueDeleteException

  /**
   * @return the name of the printer which was not deleted
   */
  public String getPrinterName() {
    return this.printerName;
  } // getPrinterName
}

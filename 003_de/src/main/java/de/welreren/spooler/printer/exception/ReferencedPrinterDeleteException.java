package de.welreren.spooler.printer.exception;

import de.welreren.spooler.printer.PrinterDescriptor;

/**
 * ReferencedPrinterDeleteException. The printer is not deleted
 * because it is referenced by another printer definition.
 */
public class ReferencedPrinterDeleteException extends Exception {
  private static final long serialVersionUID = 1L;
  
  /**
   * The source printer which was not deleted.
   */
  private String sourcePrinterName;
  
  /**
   * The target printer which is referenced by 
   * the source printer.
   */
  private String targetPrinterName;
  
  /**
   * @param aSource Source printer which is not deleted.
   * @param aTarget Target printer which is referenced by the source printer.
   */
  public ReferencedPrinterDeleteException(
      PrinterDescriptor aSource, PrinterDescriptor aTarget) {
    // Both descriptors are dereferenced here, so neither may be null.
    super ("printer " + aSource.getName() + " redirected to printer " + aTarget.getName());
    this.sourcePrinterName = aSource.getName();
    this.targetPrinterName = aTarget.getName();
  } // ReferencedPrinterDeleteException

  /**
   * @return the source printer which was not deleted.
   */
  public String getSourcePrinterName() {
    return this.sourcePrinterName;
  } // getSourcePrinterName

  /**
   * @return the target printer which is referenced by the source printer.
   */
  public String getTaretPrinterName() {
    return this.targetPrinterName;
  } // getTaretPrinterName

}

package de.welreren.spooler.printer.importing;

import de.welreren.spooler.printer.PrinterLocator;

/**
 * Ein beim Import angelegter Drucker: sein Name, sein neuer PrinterLocator und der Name des
 * Druckers, auf den er umgeleitet werden soll (null oder leer: keine Umleitung).
 */
public class PrinterImportItem {

  /**
   * The locator the import created; redirection refers to the target printer by name, not by this
   * locator.
   */
  private PrinterLocator id;
  private String name;
  /**
   * Null and empty both mean no redirection, so readers must treat the two alike.
   */
  private String redirectionPrinterName;

  public PrinterLocator getId() {
    return id;
  }

  public void setId(PrinterLocator aId) {
    id = aId;
  }

  public String getName() {
    return name;
  }

  public void setName(String aName) {
    name = aName;
  }

  public String getRedirectionPrinterName() {
    return redirectionPrinterName;
  }

  public void setRedirectionPrinterName(String aRedirectionPrinterName) {
    redirectionPrinterName = aRedirectionPrinterName;
  }
}

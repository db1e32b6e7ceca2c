/*
 * Serializable spooler command carrying a flag for whether existing printers are cleared and a
 * printer description string. Both are fixed at construction and neither is validated, so a null
 * description is accepted.
 */
package de.welreren.spooler.command;

/**
 * Tell the spooler to start a printer import 
 *
 */
public class StartPrinterImport_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private boolean clearExistingPrinters;
  private String xmlPrinterDescription;

  public StartPrinterImport_CMD(boolean aClearExistingPrinters, String aXmlPrinterDescription) {
    clearExistingPrinters = aClearExistingPrinters;
    xmlPrinterDescription = aXmlPrinterDescription;
  }

  public boolean isClearExistingPrinters() {
    return clearExistingPrinters;
  }

  public String getXmlPrinterDescription() {
    return xmlPrinterDescription;
  }
}

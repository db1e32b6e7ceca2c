/*
 * Declares opening and closing of a printer's remote queue and a status refresh; the dispatcher
 * calls closeQueue on teardown.
 */
package de.welreren.spooler.remote.printer;

import de.welreren.spooler.printer.PrinterLocator;

public interface RemotePrinterQueueManager {

  boolean openQueue(final PrinterLocator aPrinterLocator);

  boolean closeQueue(final PrinterLocator aPrinterLocator);

  RemotePrinterStatus updatePrinterStatus(final PrinterLocator aIdentification);
  
}

/*
 * Declares what a printer-table broker offers: taking an updated PrinterDescriptor, requesting the
 * printer list, and changing the pause, redirection and redirect target of a printer identified by
 * PrinterLocator, plus resetting its delivery-problem timeout.
 */
package com.lh.spooler.command;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

public interface PrinterTableBrokerInt {

    public void updatePrinter( PrinterDescriptor backingPrinter );
    public abstract void getPrinters();
    public void setPrinterPaused( PrinterLocator printer, boolean paused );
    public void setPrinterRedirected( PrinterLocator printer, boolean redirected );
    public void redirectToPrinter( PrinterLocator redirectedPrinter, PrinterLocator targetPrinter );
    public void resetDeliveryProblemTimeout( PrinterLocator printer );
}

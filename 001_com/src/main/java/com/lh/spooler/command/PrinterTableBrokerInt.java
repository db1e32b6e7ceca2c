/*
 * Declares printer table operations: whole printers travel as PrinterDescriptor objects for add
 * and update, while pause, redirect and timeout reset address a printer by PrinterLocator.
 * removePrinters is overloaded, once with a raw List and once with no arguments.
 */
package com.lh.spooler.command;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.List;

public interface PrinterTableBrokerInt
{
    
    void addPrinter(PrinterDescriptor printer);
    void updatePrinter (PrinterDescriptor printer);
    void removePrinters (List printers);
    void removePrinters();
    void getPrinters();
    
    void setPrinterPaused(PrinterLocator sourcePrinter, boolean paused);
    void setPrinterRedirected(PrinterLocator sourcePrinter, boolean redirected);
    void redirectToPrinter(PrinterLocator sourcePrinter, PrinterLocator targetPrinter);
    void resetDeliveryProblemTimeout(PrinterLocator sourcePrinter);
    
    
}

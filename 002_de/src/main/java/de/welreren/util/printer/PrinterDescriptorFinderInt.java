/*
 * Looks up the PrinterDescriptor for a locator; RedirectionLoopFinder follows redirection chains
 * through it.
 */
package de.welreren.util.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

public interface PrinterDescriptorFinderInt {

	PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception;

}

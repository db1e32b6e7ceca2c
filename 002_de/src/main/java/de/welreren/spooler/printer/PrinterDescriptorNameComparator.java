/*
 * Orders printer descriptors by name using String.compareTo, which is case-sensitive.
 */
package de.welreren.spooler.printer;

import java.util.Comparator;

/**
 * Compares printer descriptors by their names, ascending or descending.
 */

public class PrinterDescriptorNameComparator implements Comparator<PrinterDescriptor> {

	private boolean asc;

	public PrinterDescriptorNameComparator(boolean aAsc) {

		asc = aAsc;
	}

	
	public int compare(PrinterDescriptor aOne, PrinterDescriptor aTwo) {

		// Descending order swaps the operands instead of negating the result. Both names must be
		// non-null, or compareTo throws a NullPointerException.
		return asc ? aOne.getName().compareTo(aTwo.getName()) 
				: aTwo.getName().compareTo(aOne.getName());
	}
}

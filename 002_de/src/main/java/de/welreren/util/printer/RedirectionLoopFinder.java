/*
 * Checks whether redirecting one printer to another would close a cycle, walking redirection
 * locators through the finder. A slow and a fast descriptor move along the chain. Each round, slow
 * jumps to fast's old place while fast takes one more step than in the last round. Meeting slow,
 * pointing at it or reaching the source means a loop; a null redirection ends the chain.
 */
package de.welreren.util.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

public class RedirectionLoopFinder {
	public static boolean hasRedirectionLoop(PrinterLocator aRedirectFrom, PrinterLocator aRedirectTo, PrinterDescriptorFinderInt aFinder) throws Exception {
		if (aRedirectTo == null || aRedirectFrom == null) {
			return false;
		}

		PrinterDescriptor slow = aFinder.findByLocator(aRedirectFrom);
		PrinterDescriptor fast = aFinder.findByLocator(aRedirectTo);

		return next(slow, fast, 1, aRedirectFrom, aFinder);

	}

	private static boolean next(PrinterDescriptor aSlow, PrinterDescriptor aFast, int aSteps, PrinterLocator aRedirectFrom, PrinterDescriptorFinderInt aFinder) throws Exception {

		if (aSlow.getPrinterLocator().equals(aFast.getPrinterLocator())) {
			return true;
		}

		if (aFast.getRedirectionLocator() == null) {
			return false;
		}
		// Example: A redirected to B while B already redirects to A gives slow A and fast B, and
		// this check returns true.
		if (aSlow.getPrinterLocator().equals(aFast.getRedirectionLocator())) {
			return true;
		}

		PrinterDescriptor newSlow = aFast;

		for (int i = 0; i <  aSteps; i++) {
			if (aFast.getRedirectionLocator() == null) {
				return false;
			}

			aFast = aFinder.findByLocator(aFast.getRedirectionLocator());

			// Once slow has moved on, only this check still sees the chain come back to the
			// printer being redirected.
			if (aRedirectFrom.equals(aFast.getPrinterLocator())) {
				return true;
			}
			if (aSlow.getPrinterLocator().equals(aFast.getPrinterLocator())) {
				return true;
			}
			if (aSlow.getPrinterLocator().equals(aFast.getRedirectionLocator())) {
				return true;
			}
		}
		
		return next(newSlow, aFast, ++aSteps, aRedirectFrom, aFinder);
	}

}

/*
 * Preset of IppConfig options for one printer: the constructor sets two inherited fields, and main
 * calls info() on a fresh instance.
 */
package de.welreren.spooler.ipp.config;

import de.welreren.spooler.ipp.core.IppConfig;

public class CanonPrinterConfig extends IppConfig {

	public CanonPrinterConfig() {
		// options for this printer
		printerDriver_ignore10IppSpecViolationExceptionsOfGetJobAttributesOperation = true;
		printerDriver_delayJobMonitoring = 400;
	}
	
	public static void main(String[] args) {
		new CanonPrinterConfig().info();
	}
	
}

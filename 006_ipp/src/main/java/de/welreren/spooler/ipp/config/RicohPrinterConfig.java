/*
 * Preset of IppConfig options for one printer: the constructor sets four inherited fields, and
 * main calls info() on a fresh instance. One of those fields makes IppAttributesGroup.find skip
 * attributes of value type 0x12.
 */
package de.welreren.spooler.ipp.config;

import de.welreren.spooler.ipp.core.IppConfig;

public class RicohPrinterConfig extends IppConfig {

	public RicohPrinterConfig() {
		// options for this printer
		printerMakeAndModel = "Ricoh Drucker";
		printerDriver_afterPrintJobOperation_dontConsiderJobCompletedAsPrinted = true;
		ippJob_ignoreAttributeImpressionsCompleted = true;
		ippAttributesGroup_find_ignoreValueTypeUnknown = true;
	}
	
	public static void main(String[] args) {
		new RicohPrinterConfig().info();
	}
	
}

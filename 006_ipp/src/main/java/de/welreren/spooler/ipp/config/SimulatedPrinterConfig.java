package de.welreren.spooler.ipp.config;

import de.welreren.spooler.ipp.core.IppConfig;

/*
 * configuration of the simulated printer
 */
public class SimulatedPrinterConfig extends IppConfig {

	/**
	 * The job monitoring sleep is set to 300 here; all other options keep their IppConfig values.
	 */
	public SimulatedPrinterConfig() {
		// options for the simulated printer
		printerMakeAndModel = "Simulated Color Laser Printer";
		printerDriver_jobMonitoringSleep = 300;
	}
	
	public static void main(String[] args) {
		new SimulatedPrinterConfig().info();
	}
	
}

package de.welreren.spooler;

import com.lh.spooler.SpoolerInt;

/**
 * expose the instance of the spooler to an API implementation
 */
public interface SpoolerFactory {
	/**
	 * get the reference to the spooler
	 */
	SpoolerInt getSpooler();
	
}

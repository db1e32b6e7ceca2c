package de.welreren.spooler;

import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

/**
 * expose the instance of the spooler to an API implementation
 * simply routes the call to the static singleton of the Spooler instance
 */
public class SpoolerFactoryStatic implements SpoolerFactory {

	@Override
	public SpoolerInt getSpooler() {
		// Each call asks the static instance again, so no reference is cached here.
		return Spooler.getSpoolerInstance();
	}

}

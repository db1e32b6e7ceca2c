package de.welreren.spooler.ws.system;

import de.welreren.spooler.ws.SpoolerWebServiceException;

/**
 * Exception of the system service, built from a message alone or from a message with a cause.
 */
public class SystemServiceException extends SpoolerWebServiceException {
	private static final long serialVersionUID = 1L;

	public SystemServiceException(String aMessage) {
		super(aMessage);
	}

	public SystemServiceException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

}

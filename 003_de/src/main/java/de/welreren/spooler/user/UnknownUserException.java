package de.welreren.spooler.user;

/**
 * exception is thrown if a user can not be found
 */
public class UnknownUserException extends Exception {
	/**
	 * This is a checked exception, so callers must declare or catch it.
	 */
	public UnknownUserException(String aMessage) {
		super(aMessage);
	}
}

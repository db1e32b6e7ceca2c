/*
 * Checked exception raised when deciding among recognizer results fails; the constructors pass a
 * message, a cause or both to Exception. DataTypeRecognizerDeciderService creates it with a
 * message only, reporting either no result or how many results remained.
 */
package com.welreren.oms.datatype.decider;

public class DataTypeRecognizerDeciderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @see java.lang.Exception#Exception(String, Throwable)
	 */
	public DataTypeRecognizerDeciderException(final String aMessage, final Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

	/**
	 * @see java.lang.Exception#Exception(String)
	 */
	public DataTypeRecognizerDeciderException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * @see java.lang.Exception#Exception(Throwable)
	 */
	public DataTypeRecognizerDeciderException(final Throwable aThrowable) {
		super(aThrowable);
	}

}

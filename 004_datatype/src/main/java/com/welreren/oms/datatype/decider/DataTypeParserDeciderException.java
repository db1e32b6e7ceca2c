/*
 * Checked exception raised when deciding among parser entries fails; the three constructors pass a
 * message, a cause or both straight to Exception. DataTypeParserDeciderService builds it with a
 * message only, either "no result found" or the count of remaining results.
 */
package com.welreren.oms.datatype.decider;

public class DataTypeParserDeciderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @see java.lang.Exception#Exception(String, Throwable)
	 */
	public DataTypeParserDeciderException(final String aMessage, final Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

	/**
	 * @see java.lang.Exception#Exception(String)
	 */
	public DataTypeParserDeciderException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * @see java.lang.Exception#Exception(Throwable)
	 */
	public DataTypeParserDeciderException(final Throwable aThrowable) {
		super(aThrowable);
	}

}

package com.welreren.oms.datatype;

/**
 * This is a Exception for the DataTypeRecognizer related stuff.
 * @see com.welreren.oms.datatype.DataTypeRecognizer
 *
 */
public class DataTypeRecognizerException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DataTypeRecognizerException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}
	
	public DataTypeRecognizerException(String aMessage) {
		super(aMessage);
	}

	public DataTypeRecognizerException(Throwable aThrowable) {
		super(aThrowable);
	}
}

package com.welreren.oms.datatype;

/**
 * Exception thrown by a {@link DataTypeParser} when the current input header
 * could not be parsed.
 */
public class DataTypeParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataTypeParserException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    public DataTypeParserException(String aMessage) {
        super(aMessage);
    }

    public DataTypeParserException(Throwable aThrowable) {
        super(aThrowable);
    }
}

/*
 * Checked exception carrying an optional message and cause, with each constructor passing them
 * straight to Exception.
 */
package de.welreren.spooler.ws.input.exception;

/**
 * this exception can be sent to clients
 */
public class InputException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class's fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;
    
    public InputException() {
        super();
    }

    public InputException(String aMessage) {
        super(aMessage);
    }

    public InputException(Throwable aThrowable) {
        super(aThrowable);
    }

    public InputException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

}

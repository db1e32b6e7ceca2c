/*
 * A checked exception built from a cause, a message, or both; it adds no fields or behaviour of
 * its own beyond Exception.
 */
package com.lh.spooler.printer.exception;

public class DeliveryProblemException extends Exception {
    
    public DeliveryProblemException(Throwable cause) {
        super(cause);
    }

    public DeliveryProblemException(String message) {
        super(message);
    }

    public DeliveryProblemException(String message, Throwable cause) {
        super(message,cause);
    }
    
}

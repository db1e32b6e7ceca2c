/*
 * A checked exception that can be created bare, or from a cause, a message, or both; it adds
 * nothing beyond what Exception provides.
 */
package com.lh.spooler.printer.exception;

public class PrintCanceledException extends Exception {
    
    public PrintCanceledException() {
    }

    public PrintCanceledException(Throwable cause) {
        super(cause);
    }

    public PrintCanceledException(String message) {
        super(message);
    }

    public PrintCanceledException(String message, Throwable cause) {
        super(message,cause);
    }
    
}

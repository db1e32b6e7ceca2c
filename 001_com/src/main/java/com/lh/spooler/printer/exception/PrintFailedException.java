package com.lh.spooler.printer.exception;

/**
 * Checked exception for a print job that failed for a reason of the job itself (no job, no data-file).
 */
public class PrintFailedException extends Exception {
    
    /**
     * With only a cause, getMessage returns the cause's toString, as Exception does.
     */
    public PrintFailedException(Throwable cause) {
        super(cause);
    }

    public PrintFailedException(String message) {
        super(message);
    }

    public PrintFailedException(String message, Throwable cause) {
        super(message,cause);
    }
    
}

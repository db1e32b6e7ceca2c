/*
 * Unchecked exception with the fixed message "redirection loop" and no cause.
 */
package de.welreren.spooler.printer;

public class RedirectionLoopException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RedirectionLoopException() {
        super("redirection loop");
    }
}

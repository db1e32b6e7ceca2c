/*
 * Reports a missing upload part as an HttpStatusException with status 409; both constructors pass
 * the message, and optionally the cause, to the superclass.
 */
package de.welreren.spooler.http.upload;

import de.welreren.spooler.http.servlet.HttpStatusException;

public class PartNotFoundException extends HttpStatusException {

    private static final long serialVersionUID = 1L;


    public PartNotFoundException(String aMessage) {
        super(aMessage);
    }


    public PartNotFoundException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }


    @Override
    public int getHttpCode() {
        return 409;
    }
}

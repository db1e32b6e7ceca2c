/*
 * Signals HTTP 503 Service Unavailable and is logged at WARN level by default. Its three
 * constructors pass the message, the cause or both on to HttpStatusException.
 */
package de.welreren.spooler.http.servlet;

import org.apache.log4j.Level;

public class ServiceNotAvailableException extends HttpStatusException {

    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String aMessage) {
        super(aMessage);
    }

    public ServiceNotAvailableException(Throwable aThrowable) {
        super(aThrowable);
    }

    public ServiceNotAvailableException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    @Override
    public int getHttpCode() {
        return 503;
    }

    @Override
    protected Level getDefaultLogLevel() {
        return Level.WARN;
    }

}

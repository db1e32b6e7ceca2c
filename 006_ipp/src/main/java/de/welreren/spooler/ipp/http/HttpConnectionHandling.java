package de.welreren.spooler.ipp.http;

/**
 * Connection handling, sent as value of the http header 'Connection'
 *
 */
public enum HttpConnectionHandling {
    /**
     * The value is exactly the text sent in the Connection header and compared in lower case
     * against the server's reply.
     */
    CLOSE("close"), KEEP_ALIVE("keep-alive");

    public String value;

    HttpConnectionHandling(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

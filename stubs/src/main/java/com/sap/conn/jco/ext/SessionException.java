// Stand-in for SAP JCo 3 (not served by any registry).
package com.sap.conn.jco.ext;

public class SessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionException(String aMessage) {
        super(aMessage);
    }
}

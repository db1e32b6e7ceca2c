// Stand-in for SAP JCo 3 (not served by any registry): an ABAP exception a function module raised.
package com.sap.conn.jco;

public class AbapException extends JCoException {
    private static final long serialVersionUID = 1L;

    public AbapException(String aKey, String aMessage) {
        super(JCO_ERROR_ABAP_EXCEPTION, aKey, aMessage);
    }
}

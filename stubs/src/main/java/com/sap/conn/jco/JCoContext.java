// Stand-in for SAP JCo 3 (not served by any registry): stateful sessions need nothing in the stand-in.
package com.sap.conn.jco;

public class JCoContext {
    /**
     * This does nothing here, whereas JCo keeps the calls between begin and end on one stateful
     * connection.
     */
    public static void begin(JCoDestination aDestination) {
    }

    public static void end(JCoDestination aDestination) throws JCoException {
    }
}

// Stand-in for SAP JCo 3 (not served by any registry): hands out the function modules of the stand-in system.
package com.sap.conn.jco;

public class JCoRepository {
    public JCoFunctionTemplate getFunctionTemplate(String aName) {
        // Any name gives a template here, whereas JCo returns null for a function module the
        // system does not know.
        return new JCoFunctionTemplate(aName);
    }
}

// Stand-in for SAP JCo 3 (not served by any registry): creates calls of one function module.
package com.sap.conn.jco;

public class JCoFunctionTemplate {
    private final String name;

    JCoFunctionTemplate(String aName) {
        name = aName;
    }

    public JCoFunction getFunction() {
        return new JCoFunction(name);
    }
}

// Stand-in for SAP JCo 3 (not served by any registry).
package com.sap.conn.jco.ext;

public interface JCoSessionReference {
    void contextFinished();

    void contextStarted();

    String getID();
}

// Stand-in for SAP JCo 3 (not served by any registry).
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
    Properties getDestinationProperties(String aDestinationName);

    void setDestinationDataEventListener(DestinationDataEventListener aListener);

    boolean supportsEvents();
}

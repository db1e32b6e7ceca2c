// Stand-in for SAP JCo 3 (not served by any registry): looks destinations up through the registered provider.
package com.sap.conn.jco;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.sap.conn.jco.ext.Environment;

public class JCoDestinationManager {
    private static final List<JCoFunction> calls = new ArrayList<JCoFunction>();

    public static JCoDestination getDestination(String aName) throws JCoException {
        Properties connection = Environment.getDestinationDataProvider().getDestinationProperties(aName);
        Properties system = new Properties();
        String file = System.getProperty("sap.standin.file");
        if (file != null) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    system.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "RFC_ERROR_COMMUNICATION", e.toString());
            }
        }
        return new JCoDestination(connection, system);
    }

    static synchronized void record(JCoFunction aFunction) {
        calls.add(aFunction);
    }

    /** the calls run so far, oldest first */
    public static synchronized List<JCoFunction> getCalls() {
        return new ArrayList<JCoFunction>(calls);
    }
}

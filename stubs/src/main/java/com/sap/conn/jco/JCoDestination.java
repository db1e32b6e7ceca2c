// Stand-in for SAP JCo 3 (not served by any registry): a connection to the stand-in SAP system.
// The system is described by the properties file named by the system property "sap.standin.file":
//   user.<name>=<password>                    users that may log on
//   <FUNCTION>.export.<FIELD>=<value>         export values a function module returns
//   <FUNCTION>.table.<TABLE>.<row>.<FIELD>=<value>  table rows a function module returns
// Every call it runs is kept in memory (JCoDestinationManager.getCalls()).
package com.sap.conn.jco;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

public class JCoDestination {
    private final Properties connection;
    private final Properties system;

    JCoDestination(Properties aConnection, Properties aSystem) {
        connection = aConnection;
        system = aSystem;
    }

    public JCoRepository getRepository() {
        return new JCoRepository();
    }

    void execute(JCoFunction aFunction) throws JCoException {
        String user = connection.getProperty("jco.client.user");
        String password = system.getProperty("user." + user);
        if (password == null || !password.equals(connection.getProperty("jco.client.passwd"))) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
                    "Name or password is incorrect (user " + user + ")");
        }
        String prefix = aFunction.getName() + ".";
        // <TABLE>.<row>.<FIELD>, the rows in the order of their numbers (2 before 10)
        TreeMap<String, String> rows = new TreeMap<String, String>(new Comparator<String>() {
            public int compare(String aKey1, String aKey2) {
                String[] key1 = aKey1.split("\\.", 3);
                String[] key2 = aKey2.split("\\.", 3);
                int result = key1[0].compareTo(key2[0]);
                if (result == 0 && key1.length == 3 && key2.length == 3) {
                    result = Integer.valueOf(key1[1].length()).compareTo(key2[1].length());
                    result = result != 0 ? result : key1[1].compareTo(key2[1]);
                }
                return result != 0 ? result : aKey1.compareTo(aKey2);
            }
        });
        for (Enumeration<?> names = system.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith(prefix + "export.")) {
                aFunction.getExportParameterList().setValue(name.substring(prefix.length() + 7), system.getProperty(name));
            } else if (name.startsWith(prefix + "table.")) {
                rows.put(name.substring(prefix.length() + 6), system.getProperty(name));
            }
        }
        String lastRow = null;
        for (String key : rows.keySet()) {
            String[] parts = key.split("\\.", 3);
            JCoTable table = aFunction.getTableParameterList().getTable(parts[0]);
            if (!(parts[0] + "." + parts[1]).equals(lastRow)) {
                table.appendRow();
                lastRow = parts[0] + "." + parts[1];
            }
            table.setValue(parts[2], rows.get(key));
        }
        JCoDestinationManager.record(aFunction);
    }
}

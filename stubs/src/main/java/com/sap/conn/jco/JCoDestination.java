// Stand-in for SAP JCo 3 (not served by any registry): a connection to the stand-in SAP system.
// The system is described by the properties file named by the system property "sap.standin.file":
//   user.<name>=<password>                    users that may log on
//   <FUNCTION>.export.<FIELD>=<value>         export values a function module returns
//   <FUNCTION>.table.<TABLE>.<row>.<FIELD>=<value>  table rows a function module returns
// Every call it runs is kept in memory (JCoDestinationManager.getCalls()).
package com.sap.conn.jco;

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
        TreeMap<String, String> rows = new TreeMap<String, String>();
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

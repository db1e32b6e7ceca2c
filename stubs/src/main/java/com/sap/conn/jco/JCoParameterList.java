// Stand-in for SAP JCo 3 (not served by any registry): named values and tables of a function call.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

public class JCoParameterList {
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, JCoTable> tables = new HashMap<String, JCoTable>();

    public void setValue(String aName, Object aValue) {
        values.put(aName, aValue);
    }

    public String getString(String aName) {
        Object value = values.get(aName);
        return value == null ? "" : value.toString();
    }

    /**
     * Any table name asked for gets a new table here, whereas JCo throws for a table the function
     * does not define.
     */
    public synchronized JCoTable getTable(String aName) {
        JCoTable table = tables.get(aName);
        if (table == null) {
            table = new JCoTable();
            tables.put(aName, table);
        }
        return table;
    }
}

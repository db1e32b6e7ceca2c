// Stand-in for SAP JCo 3 (not served by any registry): a table parameter, rows of named fields with a cursor.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCoTable {
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private int row = -1;

    public void appendRow() {
        rows.add(new HashMap<String, Object>());
        row = rows.size() - 1;
    }

    public void deleteRow() {
        rows.remove(row);
        if (row >= rows.size()) {
            row = rows.size() - 1;
        }
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int aRow) {
        row = aRow;
    }

    public void setValue(String aName, Object aValue) {
        rows.get(row).put(aName, aValue);
    }

    public String getString(String aName) {
        // A field never set reads as "" here, whereas JCo throws for a field the table does not
        // define.
        Object value = rows.get(row).get(aName);
        return value == null ? "" : value.toString();
    }
}

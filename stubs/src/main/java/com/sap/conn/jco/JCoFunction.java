// Stand-in for SAP JCo 3 (not served by any registry): a function module call, run by the destination's system.
package com.sap.conn.jco;

public class JCoFunction {
    private final String name;
    private final JCoParameterList importParameters = new JCoParameterList();
    private final JCoParameterList exportParameters = new JCoParameterList();
    private final JCoParameterList tableParameters = new JCoParameterList();

    JCoFunction(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    /**
     * This is never null here, whereas JCo gives null for a function that has no parameters of
     * this kind.
     */
    public JCoParameterList getImportParameterList() {
        return importParameters;
    }

    public JCoParameterList getExportParameterList() {
        return exportParameters;
    }

    public JCoParameterList getTableParameterList() {
        return tableParameters;
    }

    public void execute(JCoDestination aDestination) throws JCoException {
        aDestination.execute(this);
    }
}

// Stand-in for SAP JCo 3 (not served by any registry): only the members the XOM server calls.
package com.sap.conn.jco;

public class JCoException extends Exception {
    private static final long serialVersionUID = 1L;

    /** error group of a failed logon (JCo's JCO_ERROR_LOGON_FAILURE) */
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    /** error group of a call that raised an ABAP exception */
    public static final int JCO_ERROR_ABAP_EXCEPTION = 104;
    /** error group of a communication failure */
    public static final int JCO_ERROR_COMMUNICATION = 102;

    private final int group;
    private final String key;

    public JCoException(int aGroup, String aKey, String aMessage) {
        super(aMessage);
        group = aGroup;
        key = aKey;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }
}

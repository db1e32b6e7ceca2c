// Stand-in for SAP JCo 3 (not served by any registry).
package com.sap.conn.jco.ext;

public interface SessionReferenceProvider {
    JCoSessionReference getCurrentSessionReference(String aScopeType);

    boolean isSessionAlive(String aSessionId);

    void jcoServerSessionContinued(String aSessionId) throws SessionException;

    void jcoServerSessionFinished(String aSessionId) throws SessionException;

    void jcoServerSessionPassivated(String aSessionId) throws SessionException;

    JCoSessionReference jcoServerSessionStarted() throws SessionException;
}

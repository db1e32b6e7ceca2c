/*
 * Opens sessions from connection data and closes them by instance or by that same data.
 */
package de.welreren.spooler.eoms;

public interface EOMSSessionFactory {

    EOMSSession openSession(String aProtocol, String aHost, String aPort, String aUser, String aPw);

    void closeSession(EOMSSession aSession);

	void closeSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword);

}

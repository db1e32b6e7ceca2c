/*
 * Contract for opening and closing EOMS sessions identified by protocol, host, port, user,
 * password and JMS host and port. The five-argument defaults fill both JMS values with the REST
 * key.
 */
package de.welreren.spooler.eoms;

public interface EOMSSessionFactory {

  public EOMSSession openSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception;

  public void closeSession( EOMSSession aSession )
    throws Exception;

  public void closeSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception;

  /**
   * A session without JMS settings is a REST session: the JMS host and port carry the REST key.
   */
  public default EOMSSession openSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword )
    throws Exception {
    return openSession( aProtocol, aHost, aPort, aUser, aPassword, EOMSSessionRest.REST_KEY, EOMSSessionRest.REST_KEY );
  }

  public default void closeSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword )
    throws Exception {
    // Uses the same REST key pair as the five-argument open, so this close reaches a session
    // opened that way.
    closeSession( aProtocol, aHost, aPort, aUser, aPassword, EOMSSessionRest.REST_KEY, EOMSSessionRest.REST_KEY );
  }
}

/*
 * Routes each open and close to one of three shared factories chosen from the JMS host and port:
 * both equal to the polling key go to the polling factory, both equal to the REST key go to the
 * REST factory, and anything else goes to the JMS factory. It also forwards the periodic protract
 * call to all three.
 */
package de.welreren.spooler.eoms;

public class EOMSSessionFactoryHub
   extends AbstractEOMSSessionFactory {

  /*-----------------------------------------------------------
   * attributes
   */
  private EOMSSessionFactoryShared jmsSessionFactory;
  /**
   * selectFactory returns these fields as they are, so each must be set before sessions of its
   * kind are opened or closed.
   */
  private EOMSSessionFactoryShared pollingSessionFactory;
  private EOMSSessionFactoryShared restSessionFactory;

  /* ----------------------------------------------------------
   * configuration
   */
  public void setJmsSessionFactory( EOMSSessionFactoryShared aJmsSessionFactory ) {
    this.jmsSessionFactory = aJmsSessionFactory;
  }

  public void setPollingSessionFactory( EOMSSessionFactoryShared aPollingSessionFactory ) {
    this.pollingSessionFactory = aPollingSessionFactory;
  }

  public void setRestSessionFactory( EOMSSessionFactoryShared aPollingSessionFactory ) {
    this.restSessionFactory = aPollingSessionFactory;
  }

  @Override
  public void closeSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception {
    selectFactory( aJMSHost, aJMSPort ).closeSession( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
  }

  @Override
  public void closeSession( EOMSSession aSession ) throws Exception {
    // Routes by the session's own JMS values, so the close reaches the factory that opened it as
    // long as the session reports the values it was opened with.
    selectFactory( aSession.getJmsHost(), aSession.getJmsPort() ).closeSession( aSession );
  }

  @Override
  public EOMSSession openSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception {
    return selectFactory( aJMSHost, aJMSPort ).openSession( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
  }

  /*-----------------------------------------------------------
   * internal methods
   */
  private EOMSSessionFactory selectFactory( String aJMSHost, String aJMSPort ) {
    // Both values must match, ignoring case; the REST key in the host with a port number in the
    // port falls through to the JMS factory, and a null value matches neither key.
    if ( EOMSSessionPolling.POLLING_KEY.equalsIgnoreCase( aJMSHost ) && EOMSSessionPolling.POLLING_KEY.equalsIgnoreCase( aJMSPort ) ) {
      return this.pollingSessionFactory;
    }
    if ( EOMSSessionRest.REST_KEY.equalsIgnoreCase( aJMSHost ) && EOMSSessionRest.REST_KEY.equalsIgnoreCase( aJMSPort ) ) {
      return this.restSessionFactory;
    }
    return this.jmsSessionFactory;
  }

  public void protractSessions() {
    // Protracts polling, then JMS, then REST sessions.
    this.pollingSessionFactory.protractSessions();
    this.jmsSessionFactory.protractSessions();
    this.restSessionFactory.protractSessions();
  }
}

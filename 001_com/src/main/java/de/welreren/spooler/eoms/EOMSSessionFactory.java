package de.welreren.spooler.eoms;

/**
 * Opens and closes sessions; the close by parameters addresses the same session an equal open
 * would return.
 */
public interface EOMSSessionFactory {

  public EOMSSession openSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception;

  public void closeSession( EOMSSession aSession )
    throws Exception;

  public void closeSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception;
}

/*
 * Caches one session per connection key, built by EOMSUtil.getSessionKey from all seven connection
 * values, and leaves the real opening and closing to the wrapped factory, so callers with the same
 * settings share one session. The instance monitor guards the cache, and protractSessions keeps
 * cached sessions alive and drops those that fail.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EOMSSessionFactoryShared implements EOMSSessionFactory {

  /*----------------------------------------------------------------------
   * attributes
   */
  private EOMSSessionFactory factory;
  /**
   * Guarded by this instance's monitor; holds only sessions opened through this instance.
   */
  private Map<String,EOMSSession> sessions = new HashMap<String,EOMSSession>();

  /*----------------------------------------------------------------------
   * configuration
   */
  public void setFactory( EOMSSessionFactory aFactory ) {
    // Must be set before the first open or close.
    this.factory = aFactory;
  }

  /*----------------------------------------------------------------------
   * server/client interface implementation
   */

  @Override
  public void closeSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception {
    String key = EOMSUtil.getSessionKey( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
    synchronized ( this ) {
      EOMSSession session = this.sessions.remove( key );
      // Closes only a cached session; an unknown key is a no-op.
      if ( session != null ) { 
        this.factory.closeSession( session );
      }
    }
  }

  @Override
  public void closeSession( EOMSSession aSession ) throws Exception {
    String key = EOMSUtil.getSessionKey( aSession );
    synchronized ( this ) {
      this.sessions.remove( key );
      // Removes by the key derived from the session, then always hands the session to the wrapped
      // factory, cached or not.
      this.factory.closeSession( aSession );
    }
  }

  @Override
  public EOMSSession openSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort ) 
    throws Exception {
    String key = EOMSUtil.getSessionKey( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
    // Get or create under one lock, so concurrent callers with the same settings get one session;
    // the wrapped open runs while the lock is held, so opens through this instance run one at a
    // time.
    synchronized ( this ) {
      EOMSSession session = this.sessions.get( key );
      if ( session == null ) {
        session = this.factory.openSession( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
        this.sessions.put( key, session );
      }
      return session;
    }
  }

  public void protractSessions() {
    Map<String,EOMSSession> clone;
    synchronized ( this ) {
      // Copied under the lock so slow protract calls do not block opens and closes.
      clone = new HashMap<String,EOMSSession>( this.sessions );
    }
    Iterator<EOMSSession> it = clone.values().iterator();
    while ( it.hasNext() ) {
      EOMSSession session = it.next();
      try {
        session.protract();
      } catch ( Exception e ) {
        try {
          closeSession( session );
        } catch ( Exception ne ) {
          // ignored
        }
      }
    }
  }
}

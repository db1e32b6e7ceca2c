/*
 * Keeps a registry of EOMS processes tied to spooler jobs and turns their status into listener
 * callbacks. Each process is indexed both by a process key and by its job locator. Entries enter
 * through add and leave on termination, expiry, invalidated credentials or a vanished job. Status
 * arrives two ways: sessions call onUpdated and onTerminated because the service registers itself
 * on every session it opens, and the check passes re-read status through refreshProcess, which
 * feeds the same handlers. The service monitor guards both maps and the listener list, and each
 * entry's own monitor keeps its callbacks from overlapping.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.welreren.oms.invoker.service.process.UnknownProcessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;

public class EOMSProcessServiceImpl
   implements EOMSProcessService,EOMSSessionListener {

  /* ----------------------------------------------------------------------------
   * local types
   */
  private static interface EOMSProcessUpdateFn {
    public EOMSProcess update( EOMSProcess aEntry );
  }

  /* ----------------------------------------------------------------------------
   * local constants
   */
  private final static Logger log = Logger.getLogger( "spooler.eoms.process-service" );

  /* ----------------------------------------------------------------------------
   * local attributes
   */
  private int                                 maxErrors;
  /**
   * Age in milliseconds after which checkJmsEntry reads a JMS entry's status even when its session
   * is unchanged; left at 0, every pass reads every such entry.
   */
  private long                                maxUpdateDelay;
  private EOMSSessionFactory                  sessionFactory;
  /**
   * Reverse index from job locator to process key, kept in step with entries by add and remove.
   */
  private Map<JobLocator,String>              locators;
  /**
   * Process key to entry, with keys built by EOMSProcess.getKey from protocol, host, port and
   * process ID.
   */
  private Map<String,EOMSProcess>             entries;
  /**
   * Replaced by a new list on every change and never changed in place, so a list obtained from
   * getListeners can be iterated without a lock.
   */
  private List<EOMSProcessListener>           listeners;

  /* ----------------------------------------------------------------------------
   * configuration
   */
  public void setMaxUpdateDelay( long aMaxUpdateDelay ) {
    this.maxUpdateDelay = aMaxUpdateDelay;
  }

  public void setMaxErrors( int aMaxErrors ) {
    this.maxErrors = aMaxErrors;
  }

  public void setSessionFactory( EOMSSessionFactory aSessionFactory ) {
    this.sessionFactory = aSessionFactory;
  }

  public void start()
    throws Exception {
    
    // Every other method uses these collections, so start must run first; running it again drops
    // all entries and listeners.
    this.entries = new HashMap<String,EOMSProcess>();
    this.locators = new HashMap<JobLocator,String>();
    this.listeners = new ArrayList<EOMSProcessListener>();
    log.info( "started: max-errors[" + this.maxErrors + "]" );
  } 
  
  public void stop() {
    log.info( "stopped" );
  }

  /* ----------------------------------------------------------------------------
   * @see EOMSProcessService Implementation
   */
  @Override
  public void add( EOMSProcess aProcess ) {
    synchronized ( this ) {
      long currentTime = System.currentTimeMillis();
      // The timestamps are set before the duplicate checks, so a rejected process still has them
      // overwritten.
      aProcess.setCreatedTimeStamp( currentTime );
      aProcess.setUpdatedTimeStamp( currentTime );
      String key = aProcess.getKey();
      JobLocator locator = aProcess.getJobLocator();
      // Both the key and the locator must be new; either duplicate throws before anything is
      // stored, leaving both maps unchanged.
      if ( this.entries.containsKey( key ) ) {
        throw new RuntimeException( "double entry -> key: " + key + " job: " + aProcess.getJobLocator() );
      }
      if ( this.locators.containsKey( locator ) ) {
        throw new RuntimeException( "double locator -> key: " + key + " job: " + aProcess.getJobLocator() );
      }
      this.entries.put( key, aProcess );
      this.locators.put( locator, key );
    }
  }

  @Override
  public EOMSProcess remove( String aKey ) {
    EOMSProcess p;
    synchronized ( this ) {
      p = this.entries.remove( aKey );
      // An unknown key returns null and leaves the locator map untouched.
      if ( p != null ) {
        this.locators.remove( p.getJobLocator() );
      }
    }
    return p;
  }

  private EOMSProcess getByJobLocator( JobLocator aLocator ) {
    EOMSProcess process;
    synchronized ( this ) {
      // Both lookups run under one lock so a concurrent remove is never seen half done.
      String key = this.locators.get( aLocator );
      process = ( key != null )? this.entries.get( key ) : null;
    }
    return process;
  }

  private EOMSProcess updateByProcessID( EOMSSession aSession, long aPID, EOMSProcessUpdateFn aFn ) {
    // The key comes from the session's protocol, host and port, so the session must report the
    // same values the entry was stored with.
    String key = EOMSProcess.getKey( aSession.getProtocol(), aSession.getHost(), aSession.getPort(), aPID );
    EOMSProcess p = null;
    synchronized ( this ) {
      p = this.entries.get( key );
    }
    if ( p != null ) {
      // The map lookup holds the service lock but the update holds only the entry's lock, so
      // listener calls made in the update do not block the rest of the service.
      synchronized ( p ) {
        p = aFn.update( p );
      }
    }
    return p;
  }

  private EOMSProcess removeByProcessID( EOMSSession aSession, long aPID ) {
    String key = EOMSProcess.getKey( aSession.getProtocol(), aSession.getHost(), aSession.getPort(), aPID );
    return remove( key );
  }

  @Override
  public void addListener( EOMSProcessListener aListener ) {
    synchronized ( this ) {
      // Copy on write: readers holding the previous list keep iterating it unchanged.
      this.listeners = new ArrayList<EOMSProcessListener>( this.listeners );
      this.listeners.add( aListener );
    }
  }

  @Override
  public void removeListener( EOMSProcessListener aListener ) {
    synchronized ( this ) {
      this.listeners = new ArrayList<EOMSProcessListener>( this.listeners );
      this.listeners.remove( aListener );
    }
  }

  /**
   * Synchronized so callers see the latest list reference; they then iterate it unlocked.
   */
  private synchronized List<EOMSProcessListener> getListeners() {
    return this.listeners;
  }

  /* ----------------------------------------------------------------------------
   * component interface
   */
  public SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }
  
  /* ----------------------------------------------------------------------------
   * internal EOMS session handling
   */
  @Override
  public EOMSSession getSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort )
    throws Exception {
    EOMSSession session = this.sessionFactory.openSession( aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort );
    // Registers this service for session callbacks; this runs on every call, also when the factory
    // hands back an already open session.
    session.addListener( this );
    return session;
  }

  @Override
  public EOMSSession getSession( String aProtocol, String aHost, String aPort, String aUser, String aPassword )
    throws Exception {
    EOMSSession session = this.sessionFactory.openSession( aProtocol, aHost, aPort, aUser, aPassword );
    session.addListener( this );
    return session;
  }

  /* ----------------------------------------------------------------------------
   * polling support
   */
  private boolean isPollingEntry( EOMSProcess aEntry ) {
    // Matches when either the JMS host or the JMS port equals POLLING_KEY exactly.
    return EOMSSessionPolling.POLLING_KEY.equals( aEntry.getJmsHost() ) || EOMSSessionPolling.POLLING_KEY.equals( aEntry.getJmsPort() );
  }

  private boolean isRestEntry( EOMSProcess aEntry ) {
    return EOMSSessionRest.REST_KEY.equals( aEntry.getJmsHost() ) || EOMSSessionRest.REST_KEY.equals( aEntry.getJmsPort() );
  }

  private void refreshProcess( EOMSProcess aEntry, EOMSSession aSession ) 
    throws Exception {
    com.welreren.oms.invoker.service.process.Process loaded = null;
    // Up to five tries; an UnknownProcessException waits one second and retries, any other
    // exception goes to the caller, so a process found at the third try costs about two seconds.
    for ( int i = 0; i < 5 && loaded == null; i++ ) {
      try {
        loaded = aSession.getProcess( aEntry.getProcessID() );
      } catch ( UnknownProcessException error ) {
        Thread.sleep( 1000 );
        log.warn( "unknown eoms-process[" + aEntry.getProcessID() + "] at try number " + ( i + 1 ) );        
      }
    }
    // After five unknown results the entry expires: it is removed and listeners are told.
    if ( loaded == null ) {
      onExpired( aEntry, "eoms.process[" + aEntry.getProcessID() + "] unknown in eoms.core -> job: " + aEntry.getJobLocator() );
    } else {
      switch ( loaded.getStatus() ) {
        case TERMINATED : {
          @SuppressWarnings( "unchecked" )
          Map<String,String> pps = loaded.getProperties();
          // A null property map is replaced so the origin marker can be added, telling listeners
          // the termination was found by a status read.
          pps = ( pps == null )? new HashMap<String,String>() : pps;
          pps.put( "EOMS:TERMINATED-ORIGIN", "eoms-polling" );
          loaded.setProperties( pps );
          onTerminated( aSession, loaded );
          break;
        }
        default : {
          onUpdated( aSession, loaded );
          break;
        }
      }
    }
  }

  /* ----------------------------------------------------------------------------
   * @see EOMSProcessService Implementation
   */
  @Override
  public void terminateProcess( JobLocator aJobLocator, com.welreren.oms.invoker.service.process.Process aProcess  )
    throws Exception {
    EOMSSession session = null;
    try {
      // The entry is found by job locator; onTerminated then finds it again by the process ID of
      // the given process.
      EOMSProcess entry = getByJobLocator( aJobLocator );
      if ( entry != null ) {
        session = getSession( entry.getProtocol(), entry.getHost(), entry.getPort(), entry.getUser(), entry.getPassword(),
                                  entry.getJmsHost(), entry.getJmsPort() );
        onTerminated( session, aProcess );
      } else {
        log.warn( "can't handle terminate-process call (eoms-process-entry is unknown) ->  job-locator: " + aJobLocator.toString() + ", eoms-pid:" + aProcess.getID() );
      }
    } catch ( Throwable t ) {
      log.error( "can't handle terminate-process call -> job-locator: " + aJobLocator + ", eoms-pid:" + aProcess.getID(), t );
      // Closing the failed session makes the next getSession open a fresh one.
      if ( session != null ) {
        this.sessionFactory.closeSession( session );
      }
      // Exceptions and Errors are rethrown as they are; any other Throwable is wrapped in an
      // Exception.
      if ( t instanceof Exception ) {
        throw (Exception) t;
      }
      if ( t instanceof Error ) {
        throw (Error) t;
      }
      throw new Exception( t );
    }
  }

  private void checkPollingEntry( EOMSProcess aEntry, Set<String> aFilter ) {
    EOMSSession session;
    try {
      if ( !isPollingEntry( aEntry ) ) {
        return;
      }
      // The filter holds destinations that already failed in this pass, so the rest of their
      // entries wait until the next pass.
      if ( aFilter.contains( aEntry.getDestinationKey() ) )  {
        return;
      }
      SpoolJob job = getSpooler().getJobHandler().getJob( aEntry.getJobLocator() );
      // A job gone from the spooler drops the entry without telling listeners.
      if ( job == null ) {
        log.warn( "out-of-sync entry detected (unknown job-referece): " + aEntry.getJobLocator() );
        remove( aEntry.getKey() );
        log.warn( "out-of-sync entry removed: " + aEntry.getJobLocator() );
      } else {
        session = null;
        try {
          session = getSession( aEntry.getProtocol(), aEntry.getHost(), aEntry.getPort(), aEntry.getUser(), aEntry.getPassword(),
                                    aEntry.getJmsHost(), aEntry.getJmsPort() );
          refreshProcess( aEntry, session );
        } catch ( BadCredentialsException e ) {
          aFilter.add( aEntry.getDestinationKey() );
          onCredentialsInvalidated( aEntry, "eoms.process[" + aEntry.getProcessID() + "] no longer accessible in eoms.core -> job: " + aEntry.getJobLocator() );
        } catch ( Throwable t ) {
          // Any other failure keeps the entry but closes the session so the next pass opens a new
          // one.
          aFilter.add( aEntry.getDestinationKey() );
          if ( session != null ) {
            this.sessionFactory.closeSession( session );
          }
        }
      }
    } catch ( Throwable t ) {
      // Nothing is rethrown, so one failing entry cannot stop the pass.
      log.warn( "can not check polling-entry: " + aEntry.getJobLocator() + ":" + t.getMessage() );
    }
  }

  private void checkJmsEntry( EOMSProcess aEntry, Set<String> aSessionIDFilter ) {
    EOMSSession session;
    try {
      if ( isPollingEntry( aEntry ) || isRestEntry( aEntry ) ) {
        return; // polling and rest entries are handled separately
      }
      // JMS entries are filtered by session ID, not by destination.
      if ( aSessionIDFilter.contains( aEntry.getSessionID() ) )  {
        return;
      }
      SpoolJob job = getSpooler().getJobHandler().getJob( aEntry.getJobLocator() );
      if ( job == null ) {
        log.warn( "out-of-sync entry detected (unknown job-referece): " + aEntry.getJobLocator() );
        remove( aEntry.getKey() );
        log.warn( "out-of-sync entry removed: " + aEntry.getJobLocator() );
      } else {
        try {
          session = getSession( aEntry.getProtocol(), aEntry.getHost(), aEntry.getPort(), aEntry.getUser(), aEntry.getPassword(),
                                    aEntry.getJmsHost(), aEntry.getJmsPort() );
          String currentSessionID = aEntry.getSessionID();
          boolean forcePoolRequest = false;
          if ( currentSessionID != session.getSessionID() ) {
            // session reconnect required
            try {
              log.warn( "out-of-sync entry detected (unknown session[" + currentSessionID + "]): " + aEntry.getJobLocator() );
              // Joining with the old session ID moves the process to the current session; the
              // entry, its error count, the job variable and the job history are then updated to
              // match.
              session.joinProcess( aEntry.getProcessID(), currentSessionID );
              aEntry.setSessionID( session.getSessionID() );
              aEntry.setUpdatedTimeStamp( System.currentTimeMillis() );
              aEntry.resetErrorsNumber();
              JobHandlerUtil.setJobVariable( aEntry.getJobLocator(), "EOMS:SESSION", session.getSessionID() );
              JobHandlerUtil.addJobHistoryMessage( aEntry.getJobLocator(), "eoms session migrated: " + currentSessionID + " -> " + session.getSessionID() );
              log.warn( "out-of-sync entry reconnected to valid session[" + session.getSessionID() + "]: " + aEntry.getJobLocator() );
            } catch ( Throwable t ) {
              log.warn( "out-of-sync entry reconnection failed: " + aEntry.getJobLocator() + " -> " + t.getMessage() );
              // If reconnection fails, a status read is forced instead.
              forcePoolRequest = true;
            }
          } else {
            // refresh required for safety reasons after certain time-period ?
            long lastUpdateDelta = System.currentTimeMillis() - aEntry.getUpdatedTimeStamp();
            forcePoolRequest = ( lastUpdateDelta >= this.maxUpdateDelay );
          }
          if ( forcePoolRequest ) {
            log.warn( "polling request for entry: " + aEntry.getJobLocator() + " process[" + aEntry.getProcessID() + "]" );
            refreshProcess( aEntry, session );
          }
        } catch ( BadCredentialsException e ) {
          // Bad credentials filter the session ID, then remove the entry and notify listeners.
          aSessionIDFilter.add( aEntry.getSessionID() );
          onCredentialsInvalidated( aEntry, "eoms.process[" + aEntry.getProcessID() + "] no longer accessible in eoms.core -> job: " + aEntry.getJobLocator() );
        }
      }
    } catch ( Throwable t ) {
      // Any other failure, including one from refreshProcess, filters the session ID so its other
      // entries wait until the next pass.
      aSessionIDFilter.add( aEntry.getSessionID() );
      log.warn( "can not check entry: " + aEntry.getJobLocator() + ":" + t.getMessage() );
    }

  }

  private void checkRestEntry( EOMSProcess aEntry, Set<String> aFilter ) {
    EOMSSession session;
    try {
      // Only entries whose JMS host or port equals REST_KEY are handled here.
      if ( !isRestEntry( aEntry ) ) {
          return;
      }
      if ( aFilter.contains( aEntry.getDestinationKey() ) )  {
        return;
      }
      SpoolJob job = getSpooler().getJobHandler().getJob( aEntry.getJobLocator() );
      if ( job == null ) {
        log.warn( "out-of-sync entry detected (unknown job-referece): " + aEntry.getJobLocator() );
        remove( aEntry.getKey() );
        log.warn( "out-of-sync entry removed: " + aEntry.getJobLocator() );
      } else {
        session = null;
        try {
          session = getSession( aEntry.getProtocol(), aEntry.getHost(), aEntry.getPort(), aEntry.getUser(), aEntry.getPassword(),
                                    aEntry.getJmsHost(), aEntry.getJmsPort() );
          refreshProcess( aEntry, session );
        } catch ( Throwable t ) {
          // Any failure here, including bad credentials, only filters the destination and closes
          // the session; the entry stays and no credential callback is made.
          aFilter.add( aEntry.getDestinationKey() );
          if ( session != null ) {
            this.sessionFactory.closeSession( session );
          }
        }
      }
    } catch ( Throwable t ) {
      log.warn( "can not check rest-entry: " + aEntry.getJobLocator() + ":" + t.getMessage() );
    }
  }

  public void checkPollingEntries() {
    List<EOMSProcess> list;
    synchronized ( this ) {
      // Checks can remove entries and call listeners, so they run over this copy outside the lock.
      list = new ArrayList<EOMSProcess>( this.entries.values() );
    }
    // Each pass starts with an empty filter, so destinations filtered before are tried again.
    Set<String> filter = new HashSet<String>();
    for ( EOMSProcess next : list ) {
      checkPollingEntry( next, filter );
    }
  }

  public void checkJmsEntries() {
    List<EOMSProcess> list;
    synchronized ( this ) {
      list = new ArrayList<EOMSProcess>( this.entries.values() );
    }
    Set<String> filter = new HashSet<String>();
    for ( EOMSProcess next : list ) {
      checkJmsEntry( next, filter );
    }
   }

  public void checkRestEntries() {
    List<EOMSProcess> list;
    synchronized ( this ) {
      list = new ArrayList<EOMSProcess>( this.entries.values() );
    }
    Set<String> filter = new HashSet<String>();
    for ( EOMSProcess next : list ) {
      checkRestEntry( next, filter );
    }
  }

  /* ----------------------------------------------------------------------------
   * internal process handling
   */
  private void onCredentialsInvalidated( EOMSProcess aEntry, String aReason ) {
    // The entry is removed before listeners run, so they see it already gone from the service.
    remove( aEntry.getKey() );
    for ( EOMSProcessListener next : getListeners() ) {
      next.onCredentialsInvalidated( aEntry, aReason );
    }
  }
  
  private void onExpired( EOMSProcess aEntry, String aReason ) {
    remove( aEntry.getKey() );
    for ( EOMSProcessListener next : getListeners() ) {
      next.onExpired( aEntry, aReason );
    }
  }

  @Override
  public void onTerminated( EOMSSession aSession, com.welreren.oms.invoker.service.process.Process aProcess ) {
    // Removal happens before the entry's lock is taken, so an onUpdated already holding that lock
    // finishes its callbacks first.
    EOMSProcess entry = removeByProcessID( aSession, aProcess.getID() );
    if ( entry != null ) {
      synchronized ( entry ) {
        // Listeners run under the entry's lock, the same one updates use, so terminate and update
        // callbacks for one entry never overlap.
        entry.setUpdatedTimeStamp( System.currentTimeMillis() );
        for ( EOMSProcessListener next : getListeners() ) {
          next.onTerminated( entry, aProcess );
        }
      }
    } else {
        log.warn( "unknown eoms-process-entry terminate request -> pid: " + aProcess.getID() );
    }
  }

  @Override
  public void onUpdated( EOMSSession aSession, final com.welreren.oms.invoker.service.process.Process aProcess ) {
    // The update always returns the entry, so a null result means only that no entry has this key.
    EOMSProcess entry = updateByProcessID( aSession, aProcess.getID(), new EOMSProcessUpdateFn() {
      @Override
      public EOMSProcess update( EOMSProcess aEntry ) {
        aEntry.setUpdatedTimeStamp( System.currentTimeMillis() );
        for ( EOMSProcessListener next : getListeners() ) {
          next.onUpdated( aEntry, aProcess );
        }
        return aEntry;
      }
    });
    if ( entry == null ) {
      log.warn( "unknown eoms-process-entry update request -> pid: " + aProcess.getID() );
    }
  }
}

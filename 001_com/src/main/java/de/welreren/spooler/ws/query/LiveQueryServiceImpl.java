/*
 * Keeps the registered live queries in memory, grouped by domain and keyed by query id. It removes
 * a session's queries when the session token service reports that token destroyed. Call
 * setSessionTokenService, then start, before anything else, because start creates the map and
 * subscribes as listener. Every access to the map is synchronized on this instance.
 */
package de.welreren.spooler.ws.query;

import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LiveQueryServiceImpl implements LiveQueryService, OMSSpoolerSessionTokenServiceListener {

	private static final Logger log = Logger.getLogger( "spooler.ws.live-query-service" );

	public static String DEFAULT_DOMAIN = "default";

	private OMSSpoolerSessionTokenService sessionTokenService;

	/**
	 * Domain, then query id, then entry; a null domain is stored under DEFAULT_DOMAIN. LiveQueryID
	 * equality compares only the id string, so a second entry with the same id in the same domain
	 * replaces the first.
	 */
	private Map<String, Map<LiveQueryID, LiveQueryEntry>> entries;

	public void start() throws Exception {
		entries = new HashMap<String, Map<LiveQueryID, LiveQueryEntry>>();
		sessionTokenService.addListener( this );
		log.info( "started" );
	}

	public void stop() {
		sessionTokenService.removeListener( this );
		log.info( "stopped" );
	}

	public void setSessionTokenService( OMSSpoolerSessionTokenService aSessionTokenService ) {
		sessionTokenService = aSessionTokenService;
	}

	@Override
	public synchronized List<LiveQueryEntry> enumerate() {
		List<LiveQueryEntry> result = new ArrayList<LiveQueryEntry>();
		for( Map<LiveQueryID, LiveQueryEntry> map : entries.values() ) {
			result.addAll( map.values() );
		}
		return result;
	}

	@Override
	public synchronized List<LiveQueryEntry> enumerateByDomain( String aDomain ) {
		// Same null-to-"default" mapping as register, so queries registered without a domain are
		// found here.
		String domain = (aDomain == null) ? DEFAULT_DOMAIN : aDomain;
		List<LiveQueryEntry> result = new ArrayList<LiveQueryEntry>();
		Map<LiveQueryID, LiveQueryEntry> map = entries.get( domain );
		if( map != null ) {
			result.addAll( map.values() );
		}
		return result;
	}

	@Override
	public synchronized void register( LiveQueryEntry aEntry ) {
		String domain = aEntry.getID().getDomain();
		domain = (domain == null) ? DEFAULT_DOMAIN : domain;
		Map<LiveQueryID, LiveQueryEntry> map = entries.get( domain );
		if( map == null ) {
			map = new HashMap<LiveQueryID, LiveQueryEntry>();
			entries.put( domain, map );
		}
		map.put( aEntry.getID(), aEntry );
		log.info( "live-query registered -> " + domain + " : " + aEntry.getID().getID() );
	}

	@Override
	public synchronized void unregister( LiveQueryID aID ) {
		String domain = aID.getDomain();
		domain = (domain == null) ? DEFAULT_DOMAIN : domain;
		Map<LiveQueryID, LiveQueryEntry> map = entries.get( domain );
		if( map != null ) {
			map.remove( aID );
			// Drops the domain group once its last query leaves, so groups don't pile up for
			// domains with no queries.
			if( map.isEmpty() ) {
				entries.remove( domain );
			}
		}
		entries.remove( aID );
		log.info( "live-query unregistered -> " + domain + " : " + aID.getID() );
	}

	@Override
	public void sessionTokenCreated( OMSSpoolerSessionToken aSessionToken ) {}

	@Override
	public void sessionTokenDestroyed( OMSSpoolerSessionToken aSessionToken ) {
		// Loops over the copy returned by enumerate, so unregister can change the map during the
		// loop; destroying token t removes entries with token t in every domain.
		for( LiveQueryEntry entry : enumerate() ) {
			if( entry.getID().getSessionToken().equals( aSessionToken.getToken() ) ) {
				unregister( entry.getID() );
			}
		}
	}
}

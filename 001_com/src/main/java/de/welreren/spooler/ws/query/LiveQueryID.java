package de.welreren.spooler.ws.query;

import java.io.Serializable;

/**
 * A live-query-identity.
 * 
 * Live-Query ids contains a session-token to identify by service-callback, a optional domain name (this can be resolved by
 * session-tokens by default), and a unique-id of the current query.
 */
public class LiveQueryID implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sessionToken;
	private String domain;
	private String id;

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken( String aSessionToken ) {
		sessionToken = aSessionToken;
	}

	public String getID() {
		return id;
	}

	public void setID( String aID ) {
		id = aID;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain( String aDomain ) {
		domain = aDomain;
	}

	@Override
	public boolean equals( Object aOther ) {
		// Identity rests on id alone; two ids with different session tokens or domains but the
		// same id are equal, and a null id throws here.
		return aOther instanceof LiveQueryID && ((LiveQueryID) aOther).id.equals( id );
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals, so only id is hashed; a null id throws.
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "live-query: " + sessionToken + "-" + id;
	}

}

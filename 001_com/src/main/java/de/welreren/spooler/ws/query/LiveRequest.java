/*
 * Base for client live requests: subclasses decide in match whether an entry belongs to the query,
 * and the session token travels with it.
 */
package de.welreren.spooler.ws.query;

import java.io.Serializable;

/**
 * Live-Request.
 */
public abstract class LiveRequest<T> implements Serializable {

	private String sessionToken;

	public abstract boolean match( T aEntry );

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken( String aSessionToken ) {
		sessionToken = aSessionToken;
	}

}

/*
 * Adds the caller's session token to each HttpInvoker request. After the base class prepares the
 * connection, it sets the OMSSpoolerSessionToken header to the token string when the current
 * security context holds an OMSSpoolerSessionToken; otherwise the request is sent without the
 * header.
 */
package de.welreren.spooler.ws.security;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HttpInvoker request executor for oms-authentication.
 */

public class OMSSpoolerSecureRequestExecutor extends SimpleHttpInvokerRequestExecutor {
  
	// session-token property name
	static public final String PROPERTY = "OMSSpoolerSessionToken";
	
	@Override
	protected void prepareConnection(
  	HttpURLConnection aConnnection, int aContentLength) 
    throws IOException, AuthenticationCredentialsNotFoundException {

    super.prepareConnection(aConnnection, aContentLength);
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // OMSSpoolerSecureRequestFilter reads this same header name on the receiving side to restore
    // the authentication.
    if (authentication instanceof OMSSpoolerSessionToken) {
      aConnnection.setRequestProperty(PROPERTY,
        ((OMSSpoolerSessionToken) authentication).getCredentials().toString());
    }
	}
}

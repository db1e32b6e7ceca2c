/*
 * Spring Security Authentication for a session: the token string is both the credentials and the
 * name, and the principal is the user name string. Authorities and expire time are set after
 * construction and stay null and 0 until then. It always reports itself as authenticated and
 * ignores setAuthenticated, so the object does not record whether it is valid.
 */
package de.welreren.spooler.ws.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class OMSSpoolerSessionToken implements Authentication {

	private static final long serialVersionUID = 1L;

	private String token;
  private String principal;
  private long expireTime;
  private Collection<GrantedAuthority> authorities;

  public OMSSpoolerSessionToken(String aPrincipal, String aToken) {
    principal = aPrincipal;
    token = aToken;
  }

  public Object getCredentials() {
    return token;
  }
  
  public Object getPrincipal() {
  	return principal;
  }
  
	public Collection<GrantedAuthority> getAuthorities() {
		return authorities;
	}

  // we don't using spooler details
  public Object getDetails() {
		return null;
	}

	// always isAuthenticated
  public boolean isAuthenticated() {
		return true;
	}

	// we are already authenticated
  public void setAuthenticated(boolean aIsAuthenticated) throws IllegalArgumentException {
	}

  /**
   * Returns the token, not the principal, so getName identifies the session rather than the user.
   */
  public String getName() {    
    return token;
  }

  public void setAuthorities(Collection<GrantedAuthority> aAuthorities) {
  	authorities = aAuthorities;
  }

  public String getToken() {
  	return token;
  }

	public void setExpireTime(long aTime) {
		expireTime = aTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

}

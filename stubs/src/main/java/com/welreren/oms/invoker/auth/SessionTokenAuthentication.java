/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.auth;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/** An invoker login: the user name and the session token the invoker gave out for it. */
public class SessionTokenAuthentication extends AbstractAuthenticationToken {

  private static final long serialVersionUID = 1L;

  private final String user;
  private final String token;

  public SessionTokenAuthentication(String aUser, String aToken) {
    super(Collections.<GrantedAuthority>emptyList());
    user = aUser;
    token = aToken;
    setAuthenticated(true);
  }

  @Override
  public Object getCredentials() {
    return token;
  }

  @Override
  public Object getPrincipal() {
    return user;
  }
}

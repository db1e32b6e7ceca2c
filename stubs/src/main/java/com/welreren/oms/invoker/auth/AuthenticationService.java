/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.auth;

import org.springframework.security.core.Authentication;

/** Logs a user into the invoker and out again; the answer carries the invoker's session token. */
public interface AuthenticationService {

  SessionTokenAuthentication authenticate(Authentication aAuthentication) throws Exception;

  void unauthenticate(SessionTokenAuthentication aAuthentication) throws Exception;
}

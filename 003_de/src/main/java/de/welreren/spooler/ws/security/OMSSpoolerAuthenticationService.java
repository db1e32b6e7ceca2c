package de.welreren.spooler.ws.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * OMS authentication service.
 *
 */
public interface OMSSpoolerAuthenticationService {

  /**
   * Create user-token for the given credentials.
   *
   * @param aToken
   *      oms-credentials
   * @return
   *      new user-token
   */
  public OMSSpoolerSessionToken authenticate(
    UsernamePasswordAuthenticationToken aToken)
    throws AuthenticationException;

  /**
   * Destroy user-token.
   *
   * @param aToken
   *      user-token
   */
  public void unauthenticate(OMSSpoolerSessionToken aToken)
    throws AuthenticationException;

	/**
	 * Extend session-lifetime for the existent user-token. 
	 * 
	 * @param aToken
	 * 			user-token
	 */
  public void protract(OMSSpoolerSessionToken aToken)
  	throws AuthenticationException;
}

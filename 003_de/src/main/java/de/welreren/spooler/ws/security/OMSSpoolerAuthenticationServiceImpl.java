package de.welreren.spooler.ws.security;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * OMS authentication service.
 * <pre>
 * Configuration:
 *   sessionTokenService (set)
 *     session-token authentication service
 *   authenticationManager (set)
 *     general authentication-manager 
 * </pre>
 *
 */
public class OMSSpoolerAuthenticationServiceImpl implements OMSSpoolerAuthenticationService {

  private static final Logger log = Logger.getLogger("spooler.ws.authentication-service");

  private OMSSpoolerSessionTokenService sessionTokenService;
  private AuthenticationManager authenticationManager;
  
  public void start() throws Exception {
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  
  /**
   * Set {@link OMSSpoolerSessionTokenService}.
   *  
   * @param aSessionTokenService
   * 			token service
   */
  public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
  	sessionTokenService = aSessionTokenService;
  }

  /**
   * Set {@link AuthenticationManager}.
   *  
   * @param aAuthenticationManager
   * 			authentication-manager
   */

  public void setAuthenticationManager(AuthenticationManager aAuthenticationManager) {
  	authenticationManager = aAuthenticationManager;
  }

  /**
   * Create user-session for the given credentials.
   *
   * @param aToken
   *      oms-credentials
   * @return
   *      new user-session
   */
  public OMSSpoolerSessionToken authenticate(UsernamePasswordAuthenticationToken aToken) 
  	throws AuthenticationException {
  	// The cast assumes the configured manager returns a session token and throws
  	// ClassCastException for any other Authentication.
  	return (OMSSpoolerSessionToken) authenticationManager.authenticate(aToken);
  }


	/**
	 * Extend session-lifetime for the existent user-token. 
	 * 
	 * @param aToken
	 * 			user-token
	 */
  public void protract(OMSSpoolerSessionToken aToken) throws AuthenticationException {
    sessionTokenService.protract(aToken);
  }

  /**
   * Destroy user-session.
   *
   * @param aToken
   *      user-token
   */
  public void unauthenticate(OMSSpoolerSessionToken aToken) throws AuthenticationException {
    sessionTokenService.destroy(aToken);
  }

}

package de.welreren.spooler.ws.security;

import java.util.List;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * General management service to operate with session-tokens.
 *
 */
public interface OMSSpoolerSessionTokenService {
  
  /**
   * Create token for the given user.
   *
   * @param aUserDetails
   *      user details
   * @return
   *     new token
   */
  public OMSSpoolerSessionToken create(UserDetails aUserDetails) throws AuthenticationException;

  /**
   * Protract session-token lifecycle. 
   * 
   * @param aToken
   * 			session-token
   */
  public void protract(OMSSpoolerSessionToken aToken) throws AuthenticationException;
  
  /**
   * Destroy session-token.
   *
   * @param aToken
   *      session-token
   */
  public void destroy(OMSSpoolerSessionToken aToken) throws AuthenticationException;

  /**
   * Restore token.
   *
   * @param aTokenAsString
   *      token-value
   * @return
   *      existent token
   */
  public OMSSpoolerSessionToken find(String aTokenAsString) throws AuthenticationException;

  /**
   * Verify that the given token is valid.
   *
   * @param aToken
   *      security token
   */
  public boolean isValid(OMSSpoolerSessionToken aToken) throws AuthenticationException;

  /**
   * Enumerate all active session-tokens.
   *  
   * @return
   * 			list of active session-tokens
   */
  public List<OMSSpoolerSessionToken> enumerate() throws AuthenticationException;

  /**
   * Add token-service listener.
   * 
   * @param aListener
   * 			service listener
   */
  public void addListener(OMSSpoolerSessionTokenServiceListener aListener);

  /**
   * Remove token-service listener.
   * 
   * @param aListener
   * 			service listener
   */
  public void removeListener(OMSSpoolerSessionTokenServiceListener aListener);

}

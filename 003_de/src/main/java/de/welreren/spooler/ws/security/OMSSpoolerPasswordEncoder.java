package de.welreren.spooler.ws.security;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.security.SecurityService;
import de.welreren.spooler.user.UserUtils;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.authentication.encoding.PasswordEncoder;

/**
 * OMS password encoder implementation.
 * <br/><pre>
 *
 * Callback:
 *   factory (set)
 *     spooler factory to access loaded services
 *
 * Note:
 *   - must call {@link #isPasswordValid(String, String, String, Object)}
 *     to validate access; it ignores the encoded password.
 * </pre>
 */

public class OMSSpoolerPasswordEncoder implements PasswordEncoder {

  private SpoolerFactory factory;

  public OMSSpoolerPasswordEncoder() {
  }

  public String encodePassword(String aRawPass, Object aSalt) throws DataAccessException {
    try {
      // Salt is appended to the raw password before hashing; a null salt hashes the raw password
      // alone.
      String pswd = aSalt != null? aRawPass + aSalt.toString() : aRawPass;
      return UserUtils.hashPassword(pswd);
    	}	catch (Throwable t) {
      throw new DataAccessResourceFailureException("can not hash oms-password", t);
    }
  }

  public boolean isPasswordValid(String aEncPass, String aRawPass, Object aSalt) throws DataAccessException {
    // Concatenating turns a null encoded value into the text "null" instead of throwing.
    String pass1 = "" + aEncPass;
    String pass2 = encodePassword(aRawPass, aSalt);
    return pass1.equals(pass2);
  }

  /**
   * Validate the specified plain text password.
   * 
   * @param aUsername
   * 		username
   * @param aEncPass
   * 		encoded password
   * @param aRawPass
   * 		password to be validated
   * @param aSalt
   * 		optional salt
   * @return
   * 		true if valid
   * @throws DataAccessException
   * 		dao exception
   */
  public boolean isPasswordValid(String aUsername, String aEncPass, 
  	String aRawPass, Object aSalt) throws DataAccessException {
    try {
    	getSecurityService().checkAccessByKey(aUsername, aRawPass,
      		"spring-remoting", "user-login");
    	return true;
    } catch (Throwable t) {
    	return false;
    }
  }

  private SecurityService getSecurityService() {
    return factory.getSpooler().getSecurityService();
  }

  public void setFactory(SpoolerFactory aFactory) {
    factory = aFactory;
  }

}

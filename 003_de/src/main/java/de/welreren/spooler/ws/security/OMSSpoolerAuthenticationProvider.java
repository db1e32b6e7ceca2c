package de.welreren.spooler.ws.security;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * OMS authentication provider of the "authenticationManager" (security.xml).
 * <pre>
 * Checks the credentials of a UsernamePasswordAuthenticationToken with the password encoder's
 * isPasswordValid(user, encoded, raw, salt), i.e. through the spooler's security service (bans,
 * local or LDAP credentials, policy "user-login"), loads the user details and answers with a new
 * session-token of the session-token service, as OMSSpoolerAuthenticationServiceImpl expects.
 *
 * Callback:
 *   userDetailsService (set), passwordEncoder (set), sessionTokenService (set)
 * </pre>
 */
public class OMSSpoolerAuthenticationProvider implements AuthenticationProvider {

  private static final Logger log = Logger.getLogger("spooler.ws.authentication-provider");

  private UserDetailsService userDetailsService;
  private OMSSpoolerPasswordEncoder passwordEncoder;
  private OMSSpoolerSessionTokenService sessionTokenService;

  public void setUserDetailsService(UserDetailsService aUserDetailsService) {
    userDetailsService = aUserDetailsService;
  }

  public void setPasswordEncoder(OMSSpoolerPasswordEncoder aPasswordEncoder) {
    passwordEncoder = aPasswordEncoder;
  }

  public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
    sessionTokenService = aSessionTokenService;
  }

  public Authentication authenticate(Authentication aAuthentication) throws AuthenticationException {
    String name = aAuthentication.getName();
    Object credentials = aAuthentication.getCredentials();
    // Credentials may be null; a null password is handed to the encoder as is.
    String password = credentials == null ? null : credentials.toString();
    // A null user name is refused before the encoder is asked. The encoded password and salt are
    // passed as null, so the check goes through the spooler's security service rather than a
    // stored hash.
    if (name == null || !passwordEncoder.isPasswordValid(name, null, password, null)) {
      log.info("authentication failed for user[" + name + "]");
      throw new BadCredentialsException("invalid credentials for user[" + name + "]");
    }
    UserDetails user;
    // Authentication exceptions from the user service pass through unchanged; any other runtime
    // failure becomes an AuthenticationServiceException, so it is reported as a service fault, not
    // as bad credentials.
    try {
      user = userDetailsService.loadUserByUsername(name);
    } catch (AuthenticationException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new AuthenticationServiceException("can't load user[" + name + "]", e);
    }
    // The answer is a new session token, not the incoming authentication.
    return sessionTokenService.create(user);
  }

  /**
   * Only username/password tokens and their subclasses are handled by this provider.
   */
  public boolean supports(Class<? extends Object> aAuthentication) {
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(aAuthentication);
  }
}

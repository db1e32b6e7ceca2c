/*
 * Destroys session tokens whose expire time has passed; it is a Runnable meant to be run
 * repeatedly, and the session-token service must be set before run.
 */
package de.welreren.spooler.ws.security;

import org.apache.log4j.Logger;
import org.springframework.security.core.AuthenticationException;

/**
 * Collector for expired session-tokens.
 */
public class OMSSpoolerExpiredTokenCollector implements Runnable {
  
  private static final Logger log = Logger.getLogger("spooler.ws.expired-session-token-collector");

  private OMSSpoolerSessionTokenService sessionTokenService;

  public OMSSpoolerExpiredTokenCollector() {
  }

	/**
	 * Set service to access token service. 
	 * 
	 * @param aSessionTokenService
	 * 		session-token service
	 */
  public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
  	sessionTokenService = aSessionTokenService;
  }

  public void run() {
    try {
      // One timestamp per pass: a token whose expireTime equals it, e.g. 1000 against 1000, is
      // kept and is removed on a later pass.
      long currentTime = System.currentTimeMillis();
      for (OMSSpoolerSessionToken token : sessionTokenService.enumerate()) {
        if (token.getExpireTime() < currentTime) {
          log.info("session-token expired for user: " + token.getPrincipal());
          try {
            sessionTokenService.destroy(token);
          }	catch (AuthenticationException e) {
            log.warn("can not destroy expired session-token for user: " + token.getPrincipal() + 
            	", reason: " + e.getMessage());
          }
        }
      }
    } catch (Throwable t) {
      log.error("can not collect expired session-tokens", t);
    }
  }

}

/*
 * Ends the connection's user session. The authentication service unauthenticates the session
 * token, a logout or error reply is sent, and the connection is closed. Null is returned because
 * the reply has already been sent.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;

public class LogoutProcessor extends RemoteSessionMessageProcessor {

	/**
	 * Looked up from the application context on first use and kept for later messages handled by
	 * this instance.
	 */
	private OMSSpoolerAuthenticationService authService;

	@Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    if(authService == null) {
      authService = (OMSSpoolerAuthenticationService)Spooler.getSpoolerInstance().getApplicationContext().getBean("authenticationService");
    }

    OMSSpoolerSessionToken session = aService.getUserSession();
    RemoteMessage logoutMessage = new RemoteMessage();

    try {
      authService.unauthenticate(session);

      logoutMessage.withType("logout");
    } catch(Throwable t) {
      // session is non-null here because the base class rejects messages that arrive without a
      // session.
      logoutMessage.withType("error").withErrorCode("unable-to-unauthenticate-session").withMessage("unable to unauthenticate session [" + session.getToken() + "]");
    } finally {
      // Inside finally, so the reply is sent and the connection closed whether or not
      // unauthentication succeeded.
      aService.reply(logoutMessage.withCorrelationID(aMessage));
      aService.closeConnection();
    }

    return null;
  }
}

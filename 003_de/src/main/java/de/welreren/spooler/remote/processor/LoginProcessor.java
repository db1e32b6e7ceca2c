/*
 * Authenticates a login request and opens the connection's user session. A connection that already
 * has a session is rejected. Otherwise the user and password are authenticated through the
 * authentication service bean, the user-login key is checked through the security service, and the
 * descriptor, token and session are stored on the service. The reply holds user and server
 * details, serial key data and the user's properties as policies. On bad credentials or any other
 * failure it sends an error reply itself, closes the connection and returns null.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Config;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.security.SecurityService;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.user.UserDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class LoginProcessor implements RemoteMessageProcessor {

	private static final Logger log = Logger.getLogger("spooler.remote.login-message-processor");
	/**
	 * Looked up from the spooler application context on the first message and then kept for later
	 * messages handled by this instance.
	 */
	private OMSSpoolerAuthenticationService authService;

	@Override
  public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    // Both fields are read first, so a missing one fails before the session check is made.
    String user = aMessage.getStringMandatory("user");
    UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(user, aMessage.getStringMandatory("password"));

    if(authService == null) {
      authService = (OMSSpoolerAuthenticationService)Spooler.getSpoolerInstance().getApplicationContext().getBean("authenticationService");
    }

    // check for current session
    if(aService.getUserSession() != null) {
      // Unlike the failures below, this error is returned to the caller and the connection stays
      // open.
      return new RemoteMessage().withType("error").withErrorCode("already-logged-in").withMessage("already logged in -> unable to login user[" + user + "]").withCorrelationID(aMessage);
    }

    try {
      // authenticate spooler user
      OMSSpoolerSessionToken session = authService.authenticate(token);
      SecurityService securityService = Spooler.getSpoolerInstance().getSecurityService();
      String userName = token.getName();
      String password = (String)token.getCredentials();
      String host = aService.getHost();
      // A second check after authentication; the descriptor it returns is what the session stores
      // and what supplies the policies below.
      UserDescriptor userDescriptor = securityService.checkAccessByKey(userName, password, host, "user-login");

      aService.initUserSession(userDescriptor, token, session);

      Map<Object, Object> properties = userDescriptor.getProperties();

      // The password entry is taken out before the properties are sent to the client as policies.
      properties.remove("password");
      properties.put("isClientSettingsUnlocked", aService.getUserDataProvider().hasUnlockedClientSettings());

      Config config = Spooler.getSpoolerInstance().getConfig();
      Map<String, Object> serialInfo = new HashMap<String, Object>();

      serialInfo.put("name", config.getSernoName());
      serialInfo.put("company", config.getSernoCompany());
      serialInfo.put("serialKey", config.getSernoKey());
      serialInfo.put("serialKeyIsValid", config.isSernoOK());
      serialInfo.put("serialKeyDescription", config.getSernoDescription());

      // A configured server name wins; without it, the host name of the spooler's local address is
      // used.
      String serverName = Config.getProperty("spooler.server-name", null);
      if(serverName == null) {
        serverName = Spooler.getSpoolerInstance().getLocalAddress().getHostName();
      }

      // matchesPasswordPolicy runs the user service's complexity check on the password just used
      // to log in; rollbarEnabled is true only when the property equals true, ignoring case.
      return new RemoteMessage()
        .withType("login")
          .with("userName", userName)
          .with("serverVersion", OMSSpoolerVersion.getVersion())
          .with("serverName", serverName)
          .with("serverHelpUrl", Config.getProperty("spooler.server.help-url", "http://documentation.spooler-vendor.example/doc/display/SPO"))

          .withOptional("customWindowTitle", aService.getUserDataProvider().getCustomWindowTitle())
          .withOptional("customColorAccent", aService.getUserDataProvider().getCustomColorAccent())

          .with("rollbarEnabled", "true".equalsIgnoreCase(Config.getProperty("spooler.web-client.rollbar.enabled", "false")))
          .with("matchesPasswordPolicy", checkPasswordComplexity(password))
          .with("userInfo", serialInfo)
          .with("policies", properties);
    } catch(AuthenticationServiceException | BadCredentialsException e) {
      // Both exception types count as bad credentials and are logged as a warning without a stack
      // trace.
      String message = "bad credentials for user[" + user + "]";

      log.warn(message);

      replyWithError(aService, aMessage, "bad-credentials", message);

      // The error reply has already been sent by replyWithError, so nothing is returned for the
      // caller to send.
      return null;
    } catch(Throwable t) {
      String message = "can't process login message";

      log.error(message, t);

      // Falls through to the final return null after the reply is sent and the connection closed.
      replyWithError(aService, aMessage, "undefined", message);
    }

    return null;
  }

  /**
   * Sends the error at once with the request's correlation ID and then closes the connection, so
   * both failure paths of a login end the connection.
   */
  private void replyWithError(RemoteMessageService aService, RemoteMessage aMessage, String aErrorCode, String aErrorMessage) throws Exception {
    aService.reply(new RemoteMessage()
      .withType("error")
      .withErrorCode(aErrorCode)
      .withMessage(aErrorMessage)
      .withCorrelationID(aMessage)
    );

    aService.closeConnection();
  }

	private boolean checkPasswordComplexity(String aPassword) {
    return Spooler.getSpoolerInstance().getUserService().checkPasswordComplexity(aPassword);
	}

}

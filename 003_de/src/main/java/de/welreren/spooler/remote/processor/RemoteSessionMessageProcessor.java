/*
 * Base for processors that need a logged-in session. processMessage is final: it first checks that
 * the connection has a user session. Without one it replies with a no-session-found error, closes
 * the connection and returns null; otherwise it delegates to processSessionMessage. Subclasses
 * also get helpers that check command access for the session user and host, require unlocked
 * client settings, and read the download link expiry.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.command.AbstractSpoolerCommand;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.user.UserDescriptor;

public abstract class RemoteSessionMessageProcessor implements RemoteMessageProcessor {
  public abstract RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception;

  @Override
  public final RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    RemoteMessage errorMessage = checkForSessionErrors(aService, aMessage);

    if(errorMessage != null) {
      aService.reply(errorMessage);
      aService.closeConnection();

      return null;
    }

    return processSessionMessage(aService, aMessage);
  }

  private RemoteMessage checkForSessionErrors(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    RemoteMessage errorMessage = 
      new RemoteMessage().withType("error").withErrorCode("no-session-found").withCorrelationID(aMessage);

    if(aService.getUserSession() == null) {
      return errorMessage.withMessage("no session found for this connection");
    }

    return null;
  }

  protected final UserDescriptor checkAccess(RemoteMessageService aService, AbstractSpoolerCommand aCommand) throws Exception {
    // Checks aCommand for the session user connecting from this connection's host and hands back
    // the user descriptor the security service returns.
    return Spooler.getSpoolerInstance().getSecurityService().checkAccess(aService.getUserDataProvider().getUserDescriptor(), aService.getHost(), aCommand);
  }

  protected final void checkUnlockedClientSettings(RemoteMessageService aService) throws Exception {
    if(!aService.getUserDataProvider().hasUnlockedClientSettings()) {
      // Subclasses call this to stop processing with a security exception while client settings
      // are still locked.
      throw new OMSSecurityExcepton("this functionality is locked");
    }
  }

  protected final int getDownloadLinkExpirationPeriod() {
    try {
      // The property is in seconds: 60 becomes 60000, and the default -1 becomes -1000; only a
      // value that fails to parse yields -1.
      return 1000 * Integer.parseInt(Config.getProperty("spooler.http-service.default-download-link.expiration", "-1"));
    } catch(Throwable t) {
      return -1;
    }
  }
}

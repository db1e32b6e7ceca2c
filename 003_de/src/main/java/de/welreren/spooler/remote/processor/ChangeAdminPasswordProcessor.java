/*
 * Handles a request to change the administrator password. It reads the current and new passwords
 * from the incoming message and passes them to the spooler's user service synchronizer. Any
 * exception thrown here goes to the inherited processSessionMessage, which maps it to an error
 * reply. On success the reply is tagged as an updated changeAdminPassword message.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.user.UserServiceSynchronizer;

import org.apache.log4j.Logger;

public class ChangeAdminPasswordProcessor extends ChangePasswordProcessor {

  private static final Logger log = Logger.getLogger("spooler.remote.processor.change-admin-password");

  @Override
  protected Logger getLogger() {
    return log;
  }

  @Override
  protected String getLogPrefix(RemoteMessageService aService) throws Exception {
    // The prefix names the session user who sent the request, taken from the user data provider,
    // so log lines show who changed the admin password.
    return "user [" + aService.getUserDataProvider().getUserDescriptor().getUserName() + "] admin password";
  }

  @Override
  protected void changePassword(RemoteMessageService aService, RemoteMessage aSourceMessage, RemoteMessage aTargetMessage, String aLogPrefix) throws Exception {
    String newPassword = aSourceMessage.getStringMandatory("newPassword");
    String currentPassword = aSourceMessage.getStringMandatory("currentPassword");
    // NOTE: do we need to check if user has rights to change administrator password?

    // try to change password
    UserServiceSynchronizer userServiceSynchronizer = Spooler.getSpoolerInstance().getUserServiceSynchronizer();
    userServiceSynchronizer.changeAdminPassword(currentPassword, newPassword);

    log.info(aLogPrefix + " has changed");
    // Reached only if changeAdminPassword returned without throwing; the reply already carries the
    // request's correlation ID set by the base class.
    aTargetMessage.withType("changeAdminPassword").withAction("updated");
  }
}

/*
 * Changes the logged-in user's own password. It reads both passwords from the request and checks
 * through the security service that the session user may run a ChangeUserPassword_CMD with them.
 * It then asks the user service synchronizer to change the password for that user's locator.
 * Security exceptions propagate to ChangePasswordProcessor, which maps them to error replies,
 * while a UserServiceException is handled and logged here.
 */
package de.welreren.spooler.remote.processor;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.session.command.ChangeUserPassword_CMD;
import de.welreren.spooler.user.UserServiceSynchronizer;
import de.welreren.spooler.ws.user.UserServiceException;
import de.welreren.user.UserDescriptor;

import org.apache.log4j.Logger;

public class ChangeUserPasswordProcessor extends ChangePasswordProcessor {

  private static final Logger log = Logger.getLogger("spooler.remote.processor.change-user-password");

  @Override
  protected Logger getLogger() {
    return log;
  }

  @Override
  protected String getLogPrefix(RemoteMessageService aService) throws Exception {
    return "user [" + aService.getUserDataProvider().getUserDescriptor().getUserName() + "] user password";
  }

  @Override
  protected void changePassword(RemoteMessageService aService, RemoteMessage aSourceMessage, RemoteMessage aTargetMessage, String aLogPrefix) throws Exception {
    String newPassword = aSourceMessage.getStringMandatory("newPassword");
    String currentPassword = aSourceMessage.getStringMandatory("currentPassword");

    // check if user has right to change his/her password
    this.checkAccess(aService, new ChangeUserPassword_CMD(currentPassword, newPassword));

    UserDataProvider userDataProvider = aService.getUserDataProvider();
    UserServiceSynchronizer userServiceSynchronizer = Spooler.getSpoolerInstance().getUserServiceSynchronizer();
    UserDescriptor user = userDataProvider.getUserDescriptor();

    try {
      userServiceSynchronizer.changeUserPassword(user.getLocator(), currentPassword, newPassword);

      log.info(aLogPrefix + " has changed");
      aTargetMessage.withType("changeUserPassword").withAction("updated");
    } catch (UserServiceException e) {
      // The method then returns normally, so the base class returns this reply directly instead of
      // applying its error type and action.
      aTargetMessage.withErrorCode("undefined");
      aTargetMessage.withMessage("Unknown user service exception while changing password");
      log.error(aLogPrefix + " change has failed -> unknown user service exception", e);
    }
  }
}

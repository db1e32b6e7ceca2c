/*
 * Shared flow for password-change requests. processSessionMessage builds a reply carrying the
 * request's correlation ID, asks the subclass for a log prefix, then lets changePassword fill that
 * reply. Subclasses supply the logger, the prefix and the actual change. Any exception they throw
 * is turned here into an error code and message on the same reply, which is then marked as an
 * ignored error.
 */
package de.welreren.spooler.remote.processor;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.security.OMSSecurityPasswordComplexityException;
import de.welreren.spooler.security.OMSSecurityPasswordException;
import de.welreren.spooler.security.OMSSecurityPasswordLengthException;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

public abstract class ChangePasswordProcessor extends RemoteSessionMessageProcessor {

  protected abstract Logger getLogger();

  /**
   * Called before changePassword and outside the try, so an exception here is not mapped to an
   * error reply but leaves processSessionMessage.
   */
  protected abstract String getLogPrefix(RemoteMessageService aService) throws Exception;

  /**
   * Should set the type and action on aTargetMessage on success, because the reply is returned
   * exactly as left when this method returns normally.
   */
  protected abstract void changePassword(RemoteMessageService aService, RemoteMessage aSourceMessage, RemoteMessage aTargetMessage, String aLogPrefix)
      throws Exception;

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    RemoteMessage message = new RemoteMessage().withCorrelationID(aMessage);
    String logPrefix = getLogPrefix(aService);

    try {
      changePassword(aService, aMessage, message, logPrefix);

      return message;
    } catch (OMSSecurityPasswordComplexityException e) {
      // Complexity and length failures tell the client which rule the new password missed, such as
      // the required character group or the minimum length.
      message.withErrorCode("new-password-should-contain-characters").withMessage("New password should contain characters of " + e.getRequiredGroup() + " group");
    } catch (OMSSecurityPasswordLengthException e) {
      message.withErrorCode("new-password-should-have-minimal-length").withMessage("New password should have minimal length of " + e.getMinLength());
    } catch (OMSSecurityPasswordException e) {
      // Other password exceptions are told apart by their type; any type not listed falls back to
      // the generic undefined code.
      switch (e.getType()) {
      case PASSWORD_INCORRECT: {
        message.withErrorCode("old-password-is-incorrect").withMessage("Incorrect password");
        break;
      }
      case NEW_PASSWORD_EQUALS_CURRENT_PASSWORD: {
        message.withErrorCode("new-password-equals-current-password").withMessage("New password equals current password");
        break;
      }
      default:
        message.withErrorCode("undefined").withMessage("Password change has failed -> unknown password change exception");
        break;
      }
    } catch (OperationNotSupportedException e) {
      message.withErrorCode("operation-unsupported").withMessage("Password change is not supported");
      getLogger().error(logPrefix + " change has failed -> operation not supported", e);
    } catch (Throwable t) {
      message.withErrorCode("undefined").withMessage("Unknown server error");
      getLogger().error(logPrefix + " change has failed -> unknown server error", t);
    }

    // Reached only from a catch branch; the code and message set there stay on the reply.
    return message.withType("error").withAction("ignored");
  }
}

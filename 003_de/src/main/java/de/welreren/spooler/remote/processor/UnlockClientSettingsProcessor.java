/*
 * Tries to unlock client settings with the password from the request and replies with the user
 * data provider's result as isClientSettingsUnlocked. It implements RemoteMessageProcessor
 * directly, so no session check runs first.
 */
package de.welreren.spooler.remote.processor;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;

import org.apache.log4j.Logger;

public class UnlockClientSettingsProcessor implements RemoteMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.unlock-client-settings-processor");

  @Override
  public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    // A missing password field fails in getStringMandatory before the provider is asked.
    return new RemoteMessage()
      .withType("unlockClientSettings")
        .with("isClientSettingsUnlocked", aService.getUserDataProvider().unlockUserClientSettings(aMessage.getStringMandatory("password")));
  }
}

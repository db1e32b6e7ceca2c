/*
 * Reports the current user's color accent settings from the service's UserDataProvider: whether
 * the custom accent is enabled, the user's and the server's accent values, and the resulting
 * custom accent.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetColorAccentParamsProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage)
      throws Exception {
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // Uses the same type-specific keys as the reply of SetColorAccentParamsProcessor, so a client
    // can read both replies the same way.
    return new RemoteMessage().withType("getColorAccentParams")
        .with("isEnabled", userDataProvider.getIsCustomColorAccentEnabled())
        .withOptional("color", userDataProvider.getUserCustomColorAccent())
        .withOptional("server", userDataProvider.getServerCustomColorAccent())
        .withOptional("customColorAccent", userDataProvider.getCustomColorAccent());
  }

}

/*
 * Updates the current user's color accent. It stores the mandatory isEnabled flag and the optional
 * color through the UserDataProvider, then replies with the same keys as
 * GetColorAccentParamsProcessor.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class SetColorAccentParamsProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage)
      throws Exception {
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // A request without "color" passes null as the color. The reply takes isEnabled from the
    // request again, while color, server and customColorAccent are read back from the provider
    // after the update.
    userDataProvider.setCustomColorAccentParams(aMessage.getBooleanMandatory("isEnabled"),
        aMessage.getInt("color", null));
    // Achtung, der zu schreibende State ist nur teilweise vom DB State abhängig
    return new RemoteMessage().withType("setColorAccentParams").withAction("updated")
        .with("isEnabled", aMessage.getBooleanMandatory("isEnabled"))
        .withOptional("color", userDataProvider.getUserCustomColorAccent())
        .withOptional("server", userDataProvider.getServerCustomColorAccent())
        .withOptional("customColorAccent", userDataProvider.getCustomColorAccent());
  }

}

/*
 * Sets the current user's custom job filter ID from the request's "filterID" and replies with the
 * value the UserDataProvider holds afterwards.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class SetCustomJobFilterIDProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage)
      throws Exception {
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // A request without filterID passes null to the provider.
    userDataProvider.setCustomJobFilterID(aMessage.getString("filterID", null));
    // The reply reads the ID back rather than echoing the request, so it shows what the provider
    // holds.
    return new RemoteMessage().withType("setCustomJobFilterID").withAction("updated")
        .withOptional("filterID", userDataProvider.getCustomJobFilterID());
  }

}

/*
 * Sets the current user's custom printer filter from the request's "filter" and replies with the
 * value the UserDataProvider holds afterwards.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class SetCustomPrinterFilterProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage)
      throws Exception {
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // A request without filter passes null to the provider.
    userDataProvider.setCustomPrinterFilter(aMessage.getString("filter", null));
    // The reply reads the filter back rather than echoing the request, so it shows what the
    // provider holds.
    return new RemoteMessage().withType("setCustomPrinterFilter").withAction("updated")
        .withOptional("filter", userDataProvider.getCustomPrinterFilter());
  }

}

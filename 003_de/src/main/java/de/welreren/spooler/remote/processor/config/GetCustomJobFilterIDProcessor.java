/*
 * Returns the current user's custom job filter ID from the service's UserDataProvider in a
 * "getCustomJobFilterID" reply; nothing in the request is read.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetCustomJobFilterIDProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage)
      throws Exception {

    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // The key "filterID" is the one SetCustomJobFilterIDProcessor reads and returns, so the stored
    // value travels under one name both ways.
    return new RemoteMessage().withType("getCustomJobFilterID").withOptional("filterID",
        userDataProvider.getCustomJobFilterID());
  }

}

/*
 * Reports the current user's window title settings from the UserDataProvider: whether the custom
 * title is enabled, plus two title values.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetWindowTitleParamsProcessor extends RemoteSessionMessageProcessor  {

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService, final RemoteMessage aMessage) throws Exception {
    
    final UserDataProvider userDataProvider = aService.getUserDataProvider();
    // getCustomWindowTitle is called twice, once without an argument for customWindowTitle and
    // once with true for title, so the two keys can carry different values.
    return new RemoteMessage().
        withType("getWindowTitleParams").
        with("isEnabled", userDataProvider.getIsCustomWindowTitleEnabled()).
        withOptional("customWindowTitle", userDataProvider.getCustomWindowTitle()).
        withOptional("title", userDataProvider.getCustomWindowTitle(true));
  }
  
}

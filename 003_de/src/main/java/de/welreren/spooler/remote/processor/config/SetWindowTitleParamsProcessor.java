/*
 * Updates the current user's window title settings. It reads the enabled flag and the title,
 * stores both through the UserDataProvider, and replies with the flag, the stored custom title and
 * the title from the request.
 */
package de.welreren.spooler.remote.processor.config;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class SetWindowTitleParamsProcessor extends  RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    boolean isEnabled;
    String title;
    isEnabled = aMessage.getBooleanMandatory("isEnabled");
    // The title is required only when the custom title is enabled; otherwise a missing title
    // becomes null. For example, isEnabled=false with no title stores (false, null).
    title = isEnabled ? aMessage.getStringMandatory("title") : aMessage.getString("title", null); //  sonst egal
    UserDataProvider userDataProvider = aService.getUserDataProvider();
    // In the reply, isEnabled and title come from the request, while customWindowTitle is read
    // back from the provider after this call.
    userDataProvider.setCustomWindowTitleParams(isEnabled, title);
    // Achtung, der zu schreibende State ist nur teilweise vom DB State abhaengig
    return new RemoteMessage().
        withType("setWindowTitleParams").
        withAction("updated").
        with("isEnabled", isEnabled).
        withOptional("customWindowTitle", userDataProvider.getCustomWindowTitle()).
        with("title", title);
  }
  
}

/*
 * Updates the spooler's input and SAP directories from a session request, persists the
 * configuration, and replies with the directories as the Config now reports them.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdateSpoolDirectoriesProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService,
      RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);

    // A null default means an absent key leaves that directory unchanged.
    String workPath = aMessage.getString("workPath", null);
    String sapPath = aMessage.getString("sapPath", null);

    Config config = Spooler.getSpoolerInstance().getConfig();

    if (workPath != null)
      config.setSpoolInputDirectory(workPath);
    if (sapPath != null)
      config.setSAPDirectory(sapPath);
    // Saves even when neither path was sent.
    config.save();

    // The paths are read back from the Config rather than echoed from the request.
    return new RemoteMessage()
        .withType("spoolDirectories")
        .withAction("updated")
        .with("workPath", config.getSpoolInputDirectory())
        .with("sapPath", config.getSAPDirectory());
  }

}

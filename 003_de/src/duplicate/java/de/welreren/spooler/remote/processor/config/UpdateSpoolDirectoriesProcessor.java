/*
 * Changes the spool input (work) directory on request. After the unlocked-settings check it takes
 * the optional "workPath", stores it in the global Config and saves. The reply carries the
 * directory as Config reports it after saving.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdateSpoolDirectoriesProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);
    String workPath = aMessage.getString("workPath", null);
    Config config = Spooler.getSpoolerInstance().getConfig();
    // A missing workPath leaves the directory as it is, but the config is still saved.
    if (workPath != null) config.setSpoolInputDirectory(workPath);
    config.save();
    return new RemoteMessage().
        withType("spoolDirectories").
        withAction("updated").
        with("workPath", config.getSpoolInputDirectory());
  }

}

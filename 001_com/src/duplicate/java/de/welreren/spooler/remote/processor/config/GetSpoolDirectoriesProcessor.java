/*
 * Answers a session request with the spooler's current input directory and SAP directory, both
 * read from the shared spooler configuration under the keys "workPath" and "sapPath".
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetSpoolDirectoriesProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService,
      RemoteMessage aMessage) throws Exception {
    // Called before the configuration is touched, so any exception it raises ends the request
    // without a reply being built.
    checkUnlockedClientSettings(aService);

    Config config = Spooler.getSpoolerInstance().getConfig();

    return new RemoteMessage()
        .withType("spoolDirectories")
        .with("workPath", config.getSpoolInputDirectory())
        .with("sapPath", config.getSAPDirectory());
  }

}

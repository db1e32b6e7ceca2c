/*
 * Answers a spool directory query by reading the work path and the SAP path from the global
 * Config. Nothing in the request is used and nothing is written.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Reports the spool input (work) directory and the SAP directory; requires unlocked client
 * settings.
 */
public class GetSpoolDirectoriesProcessor extends RemoteSessionMessageProcessor {

  public GetSpoolDirectoriesProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    // Comes first, before any value is read from Config.
    checkUnlockedClientSettings(aService);
    Config config = Spooler.getSpoolerInstance().getConfig();  // Die Spool Eingabe / Arbeitsverzeichnis
    // UpdateSpoolDirectoriesProcessor also replies with type "spoolDirectories" and key
    // "workPath", so the client gets the same shape after an update, although that reply has no
    // sapPath.
    return new RemoteMessage()
        .withType("spoolDirectories")
        .with("workPath", config.getSpoolInputDirectory())
        .with("sapPath", config.getSAPDirectory());
  }

}

/*
 * Answers a session request with the licence details held in the shared spooler configuration:
 * registered name, company, serial key, whether that key is valid and its description.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetUserInfoProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(RemoteMessageService aService,
      RemoteMessage aMessage) throws Exception {
    // Runs first, so an exception from the settings check stops the request before any licence
    // data is read.
    checkUnlockedClientSettings(aService);

    Config config = Spooler.getSpoolerInstance().getConfig();

    // The reply keys are the names a client reads, so renaming one changes the message format.
    return new RemoteMessage()
        .withType("userInfo")
        .with("name", config.getSernoName())
        .with("company", config.getSernoCompany())
        .with("serialKey", config.getSernoKey())
        .with("serialKeyIsValid", config.isSernoOK())
        .with("serialKeyDescription", config.getSernoDescription());
  }

}

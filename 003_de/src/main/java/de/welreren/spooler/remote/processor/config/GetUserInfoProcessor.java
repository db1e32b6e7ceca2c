/*
 * Answers a user info query by reading the serial number owner name, company, key, key validity
 * and key description from the global Config, without changing anything.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Reports the serial number owner data and key validity; requires unlocked client settings.
 */
public class GetUserInfoProcessor extends RemoteSessionMessageProcessor {

  public GetUserInfoProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    // Runs before Config is fetched, so nothing is read from it until this check has been called.
    checkUnlockedClientSettings(aService);
    Config config = Spooler.getSpoolerInstance().getConfig();
    {
      // serialKeyIsValid and serialKeyDescription come from Config's isSernoOK and
      // getSernoDescription at the moment of the call. UpdateUserInfoProcessor replies with the
      // same type and fields, so a query and an update return the same shape.
      return new RemoteMessage()
          .withType("userInfo")
          .with("name", config.getSernoName())
          .with("company", config.getSernoCompany())
          .with("serialKey", config.getSernoKey())
          .with("serialKeyIsValid", config.isSernoOK())
          .with("serialKeyDescription", config.getSernoDescription());
    }
  }

}

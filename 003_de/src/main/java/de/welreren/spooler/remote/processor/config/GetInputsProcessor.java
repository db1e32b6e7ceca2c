/*
 * Sends the spooler's input settings to the client. After the unlocked-settings check it snapshots
 * the global Config into a ConfigInputsData and replies under the type "serverInputs".
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetInputsProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);
    // UpdateInputsProcessor uses the same type and key, so a client reads both replies the same
    // way.
    return new RemoteMessage().withType("serverInputs").with("inputs",
        new ConfigInputsData(Spooler.getSpoolerInstance().getConfig()));
  }
}

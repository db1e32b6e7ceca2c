/*
 * Applies client-edited input settings. After the unlocked-settings check it turns the mandatory
 * "inputs" value into a ConfigInputsData, then writes and saves it into the global Config. The
 * reply carries the settings as read back afterwards.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdateInputsProcessor extends RemoteSessionMessageProcessor {

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);
    ConfigInputsData inputsData = aMessage.getMandatory("inputs", ConfigInputsData.class);
    // The reply carries the object that applyToConfig returns, a new snapshot of Config taken
    // after saving, not the data from the request.
    return new RemoteMessage().withType("serverInputs").withAction("updated").with("inputs",
        inputsData.applyToConfig(Spooler.getSpoolerInstance().getConfig()));
  }

}

/*
 * Updates the serial number owner data. After the unlocked-settings check, each of name, company
 * and serialKey that the request carries is written to the global Config, and the config is then
 * saved. The reply lists the stored values together with the key's validity and description.
 */
package de.welreren.spooler.remote.processor.config;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdateUserInfoProcessor extends RemoteSessionMessageProcessor {

  public UpdateUserInfoProcessor() {
    super();
  }

  @Override
  public RemoteMessage processSessionMessage(final RemoteMessageService aService,
                                             final RemoteMessage aMessage) throws Exception {
    checkUnlockedClientSettings(aService);
    Config config = Spooler.getSpoolerInstance().getConfig();
    // Each field is optional, and null means the current value is kept, so a client can send only
    // the fields it changes. An empty string is written as given.
    String name = aMessage.getString("name", null);
    if (name != null) config.setSernoName(name);
    String company = aMessage.getString("company", null);
    if (company != null) config.setSernoCompany(company);
    String serialKey = aMessage.getString("serialKey", null);
    if (serialKey != null) config.setSernoKey(serialKey);
    // The config is saved even when the request gave none of the three fields.
    config.save();
    // Validity and description are read after the setters and the save, so they reflect Config's
    // state after the update.
    return new RemoteMessage().
        withType("userInfo").
        withAction("updated").
        with("name", config.getSernoName()).
        with("company", config.getSernoCompany()).
        with("serialKey", config.getSernoKey()).
        with("serialKeyIsValid", config.isSernoOK()).
        with("serialKeyDescription", config.getSernoDescription());
  }

}

package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.PagingScopeManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class InitNavigationScopeProcessor extends RemoteSessionMessageProcessor {
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    PagingScopeManager scopeManager = aService.getNavigationManager();
    // An absent filterId is passed as null and an absent pageSize as 0.
    scopeManager.initScope(aMessage.getString("filterId", null), aMessage.getInt("pageSize", 0));
    return null;
  }
}

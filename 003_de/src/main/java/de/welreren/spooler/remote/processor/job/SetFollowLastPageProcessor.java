/*
 * Sets the session's navigation manager to follow the last page or not, according to the mandatory
 * "followLastPage" flag. It returns null instead of a reply message.
 */
package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.PagingScopeManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class SetFollowLastPageProcessor extends RemoteSessionMessageProcessor {
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    Boolean followLastPage = aMessage.getBooleanMandatory("followLastPage");
    PagingScopeManager scopeManager = aService.getNavigationManager();
    scopeManager.setFollowLastPage(followLastPage);
    return null;
  }
}

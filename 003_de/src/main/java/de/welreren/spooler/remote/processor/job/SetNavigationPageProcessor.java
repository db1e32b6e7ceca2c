/*
 * Moves the session's paging scope to a requested page. A string value must be one of the keywords
 * first, last, next or prev, compared without regard to case. Any other string is rejected as an
 * invalid message. A non-string value is turned into an int through its toString and passed as an
 * absolute page number.
 */
package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.PagingScopeManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import org.apache.log4j.Logger;

public class SetNavigationPageProcessor extends RemoteSessionMessageProcessor {
  private static final Logger log = Logger.getLogger("spooler.remote.processor.job.set-navigation-page");
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    Object pageObject = aMessage.getMandatory("page", Object.class);
    PagingScopeManager scopeManager = aService.getNavigationManager();
    // A numeric string such as "3" takes this branch and is rejected as an unknown page type. Only
    // non-string values reach the integer path.
    if (pageObject instanceof String) {
      String page = (String) pageObject;
      if (page.equalsIgnoreCase("first"))
        scopeManager.goToFirstPage();
      else if (page.equalsIgnoreCase("last"))
        scopeManager.goToLastPage();
      else if (page.equalsIgnoreCase("next"))
        scopeManager.goToNextPage();
      else if (page.equalsIgnoreCase("prev"))
        scopeManager.goToPrevPage();
      
      else
        throw new RemoteMessageProcessorException("unknown page type[" + page + "]").withDetails("unknown.page-type").with("page", page).withCode(
            "invalid-message");
    } else {
      int page = 0;
      try {
        // An Integer 3 gives "3" and then page 3. A Double 2.5 gives "2.5", which fails to parse
        // and is reported as an invalid message.
        page = Integer.parseInt(pageObject.toString());
      } catch (Throwable t) {
        log.error("cant parse page[" + pageObject + "] to integer");
        throw new RemoteMessageProcessorException("can not parse page[" + pageObject + "] to integer").
              withDetails("unable-to-parse.page-object").with("page", pageObject).withCode("invalid-message");
      }
      scopeManager.goToPage(page);
    }
    return null;
  }
}

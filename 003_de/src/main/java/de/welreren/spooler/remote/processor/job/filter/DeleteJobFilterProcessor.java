package de.welreren.spooler.remote.processor.job.filter;

import com.lh.spooler.ClientFilter;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Deletes the filter with the given filterID.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: DeleteJobFilter__REQ</p>
 * <ul>
 *   <li>filterId/>String</li>
 * </ul>
 * <p>Response: Filter DeleteJobFilter__REP</p>
 * <ul>
 *   <li>action/>deleted</li>
 *   <li>filter/>com.lh.spooler.ClientFilter</li>
 * </ul>
 */
public class DeleteJobFilterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // A missing filterId fails the request before the navigation manager is touched.
        String filterId = aMessage.getStringMandatory("filterId");
        // The reply sends back whatever deleteFilter returns as the removed filter.
        ClientFilter filter = aService.getNavigationManager().deleteFilter(filterId);

        return new RemoteMessage()
                       .withType("deleteJobFilter")
                       .withAction("deleted")
                       .with("filter", filter);
    }
}

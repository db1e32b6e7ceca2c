package de.welreren.spooler.remote.processor.job.filter;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Sets the filter with the given filterId as current filter. A missing
 * filterId removes the current filter.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: SetJobFilter__REQ</p>
 * <ul>
 *   <li>filterId/>String, optional</li>
 * </ul>
 * <p>Response: Filter SetJobFilter__REP</p>
 * <ul>
 *   <li>action/>accepted</li>
 *   <li>filterId/>String (empty if no filter is set)</li>
 * </ul>
 */
public class SetJobFilterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // An absent filterId becomes null and is passed on as null, which clears the active
        // filter.
        String filterID = aMessage.getString("filterId", null);
        aService.getNavigationManager().setActiveFilter(filterID);

        // Null is turned into an empty string, so the reply always contains the filterId key.
        return new RemoteMessage()
                       .withType("setJobFilter")
                       .withAction("accepted")
                       .with("filterId", (filterID == null) ? "" : filterID);
    }
}

package de.welreren.spooler.remote.processor.job.filter;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Enumerates all job filters for the current user.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: EnumerateJobFilters__REQ</p>
 * <ul>
 *   <p>none</p>
 * </ul>
 * <p>Response: Filter EnumerateJobFilters__REP</p>
 * <ul>
 *   <li>filters/>List&lt;com.lh.spooler.ClientFilter&gt;</li>
 * </ul>
 */
public class EnumerateJobFiltersProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // No request fields are read. The list is whatever the navigation manager of this service
        // holds.
        return new RemoteMessage()
                       .withType("enumerateJobFilters")
                       .with("filters",  aService.getNavigationManager().getFilters());
    }
}

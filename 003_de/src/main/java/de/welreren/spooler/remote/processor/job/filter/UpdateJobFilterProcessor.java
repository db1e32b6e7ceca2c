package de.welreren.spooler.remote.processor.job.filter;

import com.lh.spooler.ClientFilter;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Updates the given filter. Takes the ID of the filter to find the filter
 * to update.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: UpdateJobFilter__REQ</p>
 * <ul>
 *   <li>filter/>com.lh.spooler.ClientFilter</li>
 * </ul>
 * <p>Response: Filter UpdateJobFilter__REP</p>
 * <ul>
 *   <li>action/>updated</li>
 *   <li>filter/>com.lh.spooler.ClientFilter</li>
 * </ul>
 */
public class UpdateJobFilterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // The ID inside the submitted filter selects the stored filter to replace. Unlike
        // creation, no new ID is assigned here.
        ClientFilter filter = aMessage.getMandatory("filter", ClientFilter.class);
        // The reply carries the filter returned by updateFilter.
        filter = aService.getNavigationManager().updateFilter(filter);

        return new RemoteMessage()
                       .withType("updateJobFilter")
                       .withAction("updated")
                       .with("filter", filter);
    }
}

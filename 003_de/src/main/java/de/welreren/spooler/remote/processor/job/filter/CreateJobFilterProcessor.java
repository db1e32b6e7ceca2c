package de.welreren.spooler.remote.processor.job.filter;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>This processor creates the given filter. Takes the next filter ID for the
 * filter.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: CreateJobFilter__REQ</p>
 * <ul>
 *   <li>filter/>com.lh.spooler.ClientFilter</li>
 * </ul>
 * <p>Response: Filter CreateJobFilter__REP</p>
 * <ul>
 *   <li>action/>created</li>
 *   <li>filter/>com.lh.spooler.ClientFilter</li>
 * </ul>
 */
public class CreateJobFilterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // The client's ID is replaced by the next value from the system service, as a string,
        // before the filter is added, so the ID sent in the request is never the one stored.
        ClientFilter filter = aMessage.getMandatory("filter", ClientFilter.class);
        filter.setID(String.valueOf(Spooler.getSpoolerInstance().getSystemService().getNext()));
        // The reply carries the filter returned by addFilter, not the object built from the
        // request.
        filter = aService.getNavigationManager().addFilter(filter);

        return new RemoteMessage()
                       .withType("createJobFilter")
                       .withAction("created")
                       .with("filter", filter);
    }
}

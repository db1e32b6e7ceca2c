/*
 * Replaces the session's job schedules with the list sent by the client and replies with whatever
 * the scheduling service returns, marked as updated. The settings check runs before the payload is
 * read.
 */
package de.welreren.spooler.remote.processor.jobscheduler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.spooler.service.jobscheduler.JobSchedule;

import java.util.List;

/**
 * <p>This processor update the JobSchedules for the current user.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: SetJobSchedule__REQ</p>
 * <ul>
 *   <li>jobSchedules/>List&lt;de.welreren.spooler.service.jobscheduler.JobSchedule&gt;</li>
 * </ul>
 * <br/>
 * <p>Response: SetJobSchedule__REP</p>
 * <ul>
 *   <li>action/>updated</li>
 *   <li>jobSchedules/>List&lt;de.welreren.spooler.service.jobscheduler.JobSchedule&gt;</li>
 * </ul>
 */
public class SetJobSchedulesProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // Comes first, so if this check throws, no schedules are read or passed to the service.
        checkUnlockedClientSettings(aService);
        // Read as a raw List and assigned to List<JobSchedule> without checking each element, so
        // the entries reach the service as the message decoded them.
        List<JobSchedule> schedules = aMessage.getMandatory("jobSchedules", List.class);

        // The reply carries the list returned by setSchedules, not the request list, so the client
        // sees what the service holds.
        return new RemoteMessage()
                       .withType("setJobSchedules")
                       .withAction("updated")
                       .with("jobSchedules", aService.getJobSchedulingService().setSchedules(schedules));
    }
}

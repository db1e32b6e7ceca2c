package de.welreren.spooler.remote.processor.jobscheduler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>This processor enumerates all JobSchedules for the current user.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: GetJobSchedules__REQ</p>
 * <br/>
 * <p>Response: Filter GetJobSchedule__REP</p>
 * <ul>
 *   <li>jobSchedules/>List&lt;de.welreren.spooler.service.jobscheduler.JobSchedule&gt;</li>
 * </ul>
 */
public class GetJobSchedulesProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // This check comes first, so the schedules are read only after it has passed.
        checkUnlockedClientSettings(aService);

        return new RemoteMessage()
                       .withType("getJobSchedules")
                       .with("jobSchedules", aService.getJobSchedulingService().getSchedules());
    }
}

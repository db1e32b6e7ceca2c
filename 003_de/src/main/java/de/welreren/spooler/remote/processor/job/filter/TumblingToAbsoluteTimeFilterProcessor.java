package de.welreren.spooler.remote.processor.job.filter;

import com.lh.spooler.ClientFilter;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Converts a relative datetime definition, which will be based on a moving
 * reference date into an absolute, fixed datetime definition used for filtering
 * jobs.</p>
 * 
 * <p>This may be a "last week", which will then be converted into a fixed
 * start and end time.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: TumblingToAbsoluteTimeFilter__REQ</p>
 * <ul>
 *   <li>startDaysAgo/>int</li>
 *   <li>durationDays/>int</li>
 *   <li>excludeWeekends/>boolean</li>
 *   <li>useHolidays/>boolean</li>
 * </ul>
 * <p>Response: Filter TumblingToAbsoluteTimeFilter__REP</p>
 * <ul>
 *   <li>startTime/>the start time of the absolute filter</li>
 *   <li>endTime/>the end time of the absolute filter</li>
 * </ul>
 */
public class TumblingToAbsoluteTimeFilterProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // All four fields are mandatory, and a missing one fails the request before any
        // conversion. The argument order must match the constructor: start days ago, duration,
        // weekends, holidays.
        ClientFilter.RelativeTumblingTimeFilter relativeFilter = new ClientFilter.RelativeTumblingTimeFilter(
                aMessage.getIntMandatory("startDaysAgo"),
                aMessage.getIntMandatory("durationDays"),
                aMessage.getBooleanMandatory("excludeWeekends"),
                aMessage.getBooleanMandatory("useHolidays"));
        // Only the converted start and end times are returned. This processor creates and stores
        // no filter.
        ClientFilter.AbsoluteTimeFilter absoluteFilter = ClientFilter.toAbsoluteTimeFilter (relativeFilter);

        return new RemoteMessage()
                       .withType("tumblingToAbsoluteTimeFilter")
                       .with("startTime", absoluteFilter.startTime)
                       .with("endTime", absoluteFilter.endTime);
    }
}

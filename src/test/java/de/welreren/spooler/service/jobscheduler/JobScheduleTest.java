package de.welreren.spooler.service.jobscheduler;

import static org.junit.Assert.assertEquals;

import de.welreren.spooler.service.jobscheduler.JobSchedule.VariableMapping;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules of a job schedule: the next run is the first run moved on by whole periods to now or
 * later, and every produced job carries the schedule's name, which no mapping can override.
 */
public class JobScheduleTest {

    @Test
    public void nextRunIsTheFirstPeriodStepAtOrAfterNow() {
        // With a 2-hour period from 08:00, runs are due at 08:00, 10:00, 12:00 and so on. From
        // 10:30 the next run is 12:00; from exactly 10:00 it is 10:00 itself.
        JobSchedule s = new JobSchedule("nightly", true, LocalDateTime.of(2026, 1, 1, 8, 0), ChronoUnit.HOURS, 2,
            Arrays.<VariableMapping>asList());
        assertEquals(LocalDateTime.of(2026, 1, 1, 12, 0), s.calculateNextRun(LocalDateTime.of(2026, 1, 1, 10, 30)));
        assertEquals(LocalDateTime.of(2026, 1, 1, 10, 0), s.calculateNextRun(LocalDateTime.of(2026, 1, 1, 10, 0)));
        // a first run still ahead is the next run
        assertEquals(LocalDateTime.of(2026, 1, 1, 8, 0), s.calculateNextRun(LocalDateTime.of(2025, 12, 31, 23, 0)));
    }

    @Test
    public void theScheduleNameIsAlwaysAJobVariable() {
        JobSchedule s = new JobSchedule("nightly", true, LocalDateTime.of(2026, 1, 1, 8, 0), ChronoUnit.DAYS, 1,
            Arrays.asList(new VariableMapping("SCHEDULE_NAME", "other"), new VariableMapping("PRINTER", "p1"),
                          new VariableMapping("PRINTER", "p2")));
        List<VariableMapping> m = s.getVariableMappings();
        assertEquals(2, m.size());
        assertEquals("PRINTER", m.get(0).name);
        assertEquals("p1", m.get(0).value);
        assertEquals("SCHEDULE_NAME", m.get(1).name);
        assertEquals("nightly", m.get(1).value);
    }
}

/*
 * Drives DefaultJobSchedulingService over a temporary config dir holding a schedules.xml written
 * by JobScheduleXML. A proxy job handler hands out locators and records each commit's variables.
 * The first test writes one active and one inactive schedule, both starting a second from now with
 * a one-second period, and waits up to 10 s for two commits. Each commit must carry the active
 * schedule's name and mapping. The second test checks that the file still loads after line breaks
 * and indentation are put between its tags.
 */
package de.welreren.spooler.service.jobscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.service.jobscheduler.JobSchedule.VariableMapping;

import java.lang.reflect.Proxy;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job schedules as the Spooler starts them: DefaultJobSchedulingService over the config dir keeps
 * the schedules in schedules.xml, and at start the active ones produce jobs (with the schedule's
 * name and mappings as variables) at their period; inactive ones produce none.
 */
public class DefaultJobSchedulingServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because commits may arrive on a thread other than the test's; the test reads
     * the list after the latch opens.
     */
    private final List<Map> committed = Collections.synchronizedList(new ArrayList<Map>());
    /**
     * Each commit counts it down. After two, await returns true; any further commits leave the
     * count at 0.
     */
    private final CountDownLatch twoJobs = new CountDownLatch(2);

    /** the job handler's place: records the jobs it is asked to create and commit */
    private JobHandlerInt jobHandler() {
        // A new counter per handler, so locators come out as [1:1], [1:2] and so on.
        final AtomicLong ids = new AtomicLong();
        return (JobHandlerInt) Proxy.newProxyInstance(JobHandlerInt.class.getClassLoader(), new Class<?>[] {JobHandlerInt.class},
            (p, m, a) -> {
                if (m.getName().equals("createJob")) return new JobLocator(1L, ids.incrementAndGet());
                if (m.getName().equals("commitJob")) {
                    // The third argument of commitJob is the variable map.
                    committed.add((Map) a[2]);
                    twoJobs.countDown();
                    return null;
                }
                // Any other handler method throws, so the service calling it would show up as an
                // error.
                throw new UnsupportedOperationException(m.getName());
            });
    }

    @Test
    public void activeSchedulesFromSchedulesXmlProduceJobs() throws Exception {
        Path config = tmp.newFolder("etc").toPath();
        // The first run lies a second ahead, and with a one-second period two runs fall well
        // inside the 10 s wait.
        LocalDateTime soon = LocalDateTime.now().plusSeconds(1);
        try (OutputStream out = Files.newOutputStream(config.resolve("schedules.xml"))) {
            JobScheduleXML.write(out, Arrays.asList(
                new JobSchedule("every-second", true, soon, ChronoUnit.SECONDS, 1, Arrays.asList(new VariableMapping("PRINTER", "p1"))),
                new JobSchedule("switched-off", false, soon, ChronoUnit.SECONDS, 1, new ArrayList<VariableMapping>())));
        }

        // as the Spooler starts it
        DefaultJobSchedulingService service = new DefaultJobSchedulingService(jobHandler(), config);
        service.start();
        try {
            // Both schedules are loaded, the inactive one included.
            assertEquals(2, service.getSchedules().size());
            assertTrue(twoJobs.await(10, TimeUnit.SECONDS));
            // Copied before iterating, since more commits may still be added; a synchronized list
            // must not be iterated unlocked while it changes.
            for (Map variables : new ArrayList<Map>(committed)) {
                // Every commit must come from every-second, so any job from switched-off would
                // fail here.
                assertEquals("every-second", variables.get("SCHEDULE_NAME"));
                assertEquals("p1", variables.get("PRINTER"));
            }
        }
        finally {
            // no schedules: the timer tasks end
            service.setSchedules(new ArrayList<JobSchedule>());
        }
    }

    @Test
    public void anIndentedSchedulesXmlLoads() throws Exception {
        Path config = tmp.newFolder("etc").toPath();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Inactive and a day ahead, so no job is produced while this test runs.
        JobScheduleXML.write(written, Arrays.asList(
            new JobSchedule("nightly", false, LocalDateTime.now().plusDays(1), ChronoUnit.DAYS, 1,
                Arrays.asList(new VariableMapping("PRINTER", "p1")))));
        // the same file as a person lays it out: each tag on its own line, indented
        String indented = new String(written.toByteArray(), "UTF-8").replace("><", ">\n  <");
        Files.write(config.resolve("schedules.xml"), indented.getBytes("UTF-8"));

        DefaultJobSchedulingService service = new DefaultJobSchedulingService(jobHandler(), config);
        service.start();
        try {
            assertEquals(1, service.getSchedules().size());
            JobSchedule loaded = service.getSchedules().get(0);
            assertEquals("nightly", loaded.getName());
            assertEquals(ChronoUnit.DAYS, loaded.getPeriodUnit());
            // The first and only mapping written for this schedule.
            assertEquals("p1", loaded.getVariableMappings().get(0).value);
        }
        finally {
            // Done in finally so the schedule timers end even when an assertion fails.
            service.setSchedules(new ArrayList<JobSchedule>());
        }
    }
}

package de.welreren.spooler.service.jobscheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.service.jobscheduler.JobSchedule.VariableMapping;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job schedule fires in the running server: the server, started as spoolerstart does (without a
 * product key, on a copy of the project's config directory), reads schedules.xml of its config
 * directory at its start, and the active schedule produces jobs with the schedule's name and
 * mappings as job variables; the inactive one is known but produces none.
 */
public class JobScheduleInRunningServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void theActiveScheduleOfTheConfigDirProducesJobs() throws Exception {
        Path home = tmp.getRoot().toPath();
        Path config = home.resolve("config");
        RunningServer.copyTree(RunningServer.findConfigDir(), config);

        // every 2 seconds since an hour ago; the next run is at most 2 s after the start
        LocalDateTime anHourAgo = LocalDateTime.now().minusHours(1).withNano(0);
        try (OutputStream out = Files.newOutputStream(config.resolve("schedules.xml"))) {
            JobScheduleXML.write(out, Arrays.asList(
                new JobSchedule("every-2-seconds", true, anHourAgo, ChronoUnit.SECONDS, 2,
                    Arrays.asList(new VariableMapping("SHOWNAME", "scheduled-job"))),
                new JobSchedule("switched-off", false, anHourAgo, ChronoUnit.SECONDS, 1,
                    new ArrayList<VariableMapping>())));
        }

        Properties settings = new Properties();
        settings.setProperty("spooler.apollo.enabled", "false");
        File result = home.resolve("result.txt").toFile();
        Process process = RunningServer.startMain(home, settings, ScheduleRun.class, result.getAbsolutePath(), "every-2-seconds");
        try {
            process.waitFor(110, TimeUnit.SECONDS);
        } finally {
            process.destroyForcibly();
        }
        String lines = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
        String message = lines + "\n" + RunningServer.tail(home.resolve("server.log").toFile());

        assertTrue(message, lines.contains("SCHEDULE every-2-seconds true"));
        assertTrue(message, lines.contains("SCHEDULE switched-off false"));
        assertTrue(message, lines.contains("JOB every-2-seconds scheduled-job"));
        assertFalse(message, lines.contains("JOB switched-off"));
    }
}

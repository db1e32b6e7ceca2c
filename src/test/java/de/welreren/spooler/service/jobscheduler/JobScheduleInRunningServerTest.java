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
 * directory at its start, and the active schedule's jobs, the first of a new data dir, are
 * created with the schedule's name and mappings as job variables and printed; the inactive one is
 * known but produces none. The active schedule runs every 2 s, so runs fall inside the start; none
 * may fail, on the first start nor on a restart with the same schedules.xml.
 */
public class JobScheduleInRunningServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The limit covers two server starts of up to 110 s each (220 s), with room to spare.
     */
    @Test(timeout = 240000)
    public void theActiveScheduleOfTheConfigDirProducesJobs() throws Exception {
        Path home = tmp.getRoot().toPath();
        Path config = home.resolve("config");
        // The test works on a copy, so its edits never touch the project's config dir.
        RunningServer.copyTree(RunningServer.findConfigDir(), config);
        // no user, so the schedule's job draws the first number of the new data dir; the tasks
        // and the file printer of the workflow test (config.xml's printers are migrated)
        Files.createFile(config.resolve("users/spooler.users"));
        Files.copy(getClass().getResourceAsStream("/com/lh/spooler/workflow/tasks.xml"), config.resolve("tasks.xml"));
        File printed = home.resolve("printed.prn").toFile();
        Path configXml = config.resolve("config.xml");
        // The printer is added only if config.xml has an empty "<printers/>" element. Without it
        // nothing gets printed and the PRINTED checks fail.
        Files.write(configXml, new String(Files.readAllBytes(configXml), StandardCharsets.UTF_8).replace("<printers/>",
            "<printers><printer Name=\"FILEPRN\" Typ=\"1\"><Resource>" + printed + "</Resource></printer></printers>")
            .getBytes(StandardCharsets.UTF_8));

        // every 2 s since an hour ago: runs fall due while the server starts
        LocalDateTime anHourAgo = LocalDateTime.now().minusHours(1).withNano(0);
        try (OutputStream out = Files.newOutputStream(config.resolve("schedules.xml"))) {
            JobScheduleXML.write(out, Arrays.asList(
                new JobSchedule("every-2s", true, anHourAgo, ChronoUnit.SECONDS, 2,
                    Arrays.asList(new VariableMapping("ORDER", "scheduled-job"))),
                new JobSchedule("switched-off", false, anHourAgo, ChronoUnit.SECONDS, 1,
                    new ArrayList<VariableMapping>())));
        }

        Properties settings = new Properties();
        settings.setProperty("spooler.apollo.enabled", "false");
        // the first start, then a restart on the same data dir and schedules.xml
        for (String start : Arrays.asList("start", "restart")) {
            // Each start writes its own result file, but both starts share server.log, so the
            // final check covers both starts.
            File result = home.resolve(start + ".txt").toFile();
            File log = home.resolve("server.log").toFile();
            Process process = RunningServer.startMain(home, settings, ScheduleRun.class, result.getAbsolutePath(), "every-2s");
            try {
                // Returns once ScheduleRun exits (after a print or 60 s) or at 110 s. The finally
                // block makes sure no server JVM outlives this pass, even if the wait is
                // interrupted.
                process.waitFor(110, TimeUnit.SECONDS);
            } finally {
                process.destroyForcibly();
            }
            // A missing result file reads as empty, so the assertions fail with the log tail in
            // their message rather than with an IO error.
            String lines = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
            String message = start + "\n" + lines + "\n" + RunningServer.tail(log);

            assertTrue(message, lines.contains("SCHEDULE every-2s true"));
            assertTrue(message, lines.contains("SCHEDULE switched-off false"));
            assertTrue(message, lines.contains("JOB every-2s scheduled-job"));
            assertTrue(message, lines.contains("PRINTED every-2s"));
            assertTrue(message, printed.exists());
            assertFalse(message, lines.contains("JOB switched-off"));
            assertFalse(message, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("can't create scheduled job"));
        }
    }
}

package de.welreren.spooler.service.jobscheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.service.jobscheduler.JobSchedule.VariableMapping;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        Path bin = Files.createDirectories(home.resolve("run/bin"));

        // every 2 seconds since an hour ago; the next run is at most 2 s after the start
        LocalDateTime anHourAgo = LocalDateTime.now().minusHours(1).withNano(0);
        try (OutputStream out = Files.newOutputStream(config.resolve("schedules.xml"))) {
            JobScheduleXML.write(out, Arrays.asList(
                new JobSchedule("every-2-seconds", true, anHourAgo, ChronoUnit.SECONDS, 2,
                    Arrays.asList(new VariableMapping("SHOWNAME", "scheduled-job"))),
                new JobSchedule("switched-off", false, anHourAgo, ChronoUnit.SECONDS, 1,
                    new ArrayList<VariableMapping>())));
        }

        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("spooler.properties")) {
            if (in != null) {
                properties.load(in);
            }
        }
        properties.setProperty("spooler.http-service.host", "127.0.0.1");
        properties.setProperty("spooler.http-service.port", String.valueOf(freePort()));
        // the Java-client daemon has a fixed port other test servers may hold
        properties.setProperty("spooler.java-client.enabled", "false");
        properties.setProperty("spooler.apollo.enabled", "false");
        Path props = Files.createDirectories(home.resolve("props"));
        try (OutputStream out = new FileOutputStream(props.resolve("spooler.properties").toFile())) {
            properties.store(out, "job schedule test server");
        }

        File result = home.resolve("result.txt").toFile();
        File log = home.resolve("server.log").toFile();
        ProcessBuilder builder = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-cp", props + File.pathSeparator + System.getProperty("java.class.path"),
            ScheduleRun.class.getName(), config + File.separator, result.getAbsolutePath(), "every-2-seconds");
        builder.directory(bin.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(log);
        Process process = builder.start();
        try {
            process.waitFor(110, TimeUnit.SECONDS);
        } finally {
            process.destroyForcibly();
        }
        String lines = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
        String message = lines + "\n" + tail(log);

        assertTrue(message, lines.contains("SCHEDULE every-2-seconds true"));
        assertTrue(message, lines.contains("SCHEDULE switched-off false"));
        assertTrue(message, lines.contains("JOB every-2-seconds scheduled-job"));
        assertFalse(message, lines.contains("JOB switched-off"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String tail(File aLog) throws Exception {
        if (!aLog.exists()) {
            return "";
        }
        String text = new String(Files.readAllBytes(aLog.toPath()), StandardCharsets.UTF_8);
        return text.length() > 4000 ? text.substring(text.length() - 4000) : text;
    }
}

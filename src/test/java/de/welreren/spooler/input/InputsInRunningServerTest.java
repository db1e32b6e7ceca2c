package de.welreren.spooler.input;

import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every input hands a job to the running server (started as spoolerstart does, without a product
 * key, on a copy of the project's config directory): the local-file, FTP and pull producers, the
 * directory scan and the LPD listener (both behind the licence check, created directly) and a
 * message on the JMS queue /queue/create-job of the embedded broker.
 */
public class InputsInRunningServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 180000)
    public void everyInputBecomesJob() throws Exception {
        Path home = tmp.getRoot().toPath();
        int jmsPort = freePort();
        Properties settings = new Properties();
        settings.setProperty("spooler.apollo.enabled", "true");
        settings.setProperty("spooler.apollo-broker.host", "127.0.0.1");
        settings.setProperty("spooler.apollo-broker.port", String.valueOf(jmsPort));
        settings.setProperty("spooler.apollo-worker.host", "127.0.0.1");
        settings.setProperty("spooler.apollo-worker.port", String.valueOf(jmsPort));
        File result = home.resolve("result.txt").toFile();
        Process process = RunningServer.startMain(home, settings, InputsRun.class, result.getAbsolutePath(), String.valueOf(jmsPort));
        if (!process.waitFor(170, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        String jobs = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
        String message = jobs + "\n" + RunningServer.tail(home.resolve("server.log").toFile());

        assertTrue(message, jobs.contains("JOB local-file-job OMS.REMOTE FILE"));
        assertTrue(message, jobs.contains("JOB ftp-job OMS.REMOTE FTP"));
        assertTrue(message, jobs.contains("JOB pull-job OMS.REMOTE HTTP"));
        assertTrue(message, jobs.contains("JOB dirscan-job null null dirscan-job"));
        assertTrue(message, jobs.contains("JOB lpd-queue LPD FILE lpd-queue"));
        assertTrue(message, jobs.contains("JOB jms-job OMS.REMOTE FILE"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

}

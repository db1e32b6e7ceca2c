package de.welreren.spooler.input;

import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        Path config = home.resolve("config");
        RunningServer.copyTree(RunningServer.findConfigDir(), config);
        Path bin = Files.createDirectories(home.resolve("run/bin"));

        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("spooler.properties")) {
            if (in != null) {
                properties.load(in);
            }
        }
        int jmsPort = freePort();
        properties.setProperty("spooler.http-service.host", "127.0.0.1");
        properties.setProperty("spooler.http-service.port", String.valueOf(freePort()));
        // the Java-client daemon has a fixed port other test servers may hold
        properties.setProperty("spooler.java-client.enabled", "false");
        properties.setProperty("spooler.apollo.enabled", "true");
        properties.setProperty("spooler.apollo-broker.host", "127.0.0.1");
        properties.setProperty("spooler.apollo-broker.port", String.valueOf(jmsPort));
        properties.setProperty("spooler.apollo-worker.host", "127.0.0.1");
        properties.setProperty("spooler.apollo-worker.port", String.valueOf(jmsPort));
        Path props = Files.createDirectories(home.resolve("props"));
        try (OutputStream out = new FileOutputStream(props.resolve("spooler.properties").toFile())) {
            properties.store(out, "inputs test server");
        }

        File result = home.resolve("result.txt").toFile();
        File log = home.resolve("server.log").toFile();
        ProcessBuilder builder = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            // the broker's LevelDB store
            "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
            "-cp", props + File.pathSeparator + System.getProperty("java.class.path"),
            InputsRun.class.getName(), config + File.separator, result.getAbsolutePath(), String.valueOf(jmsPort));
        builder.directory(bin.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(log);
        Process process = builder.start();
        if (!process.waitFor(170, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        String jobs = result.exists() ? new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8) : "";
        String message = jobs + "\n" + tail(log);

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

    private static String tail(File aLog) throws Exception {
        if (!aLog.exists()) {
            return "";
        }
        String text = new String(Files.readAllBytes(aLog.toPath()), StandardCharsets.UTF_8);
        return text.length() > 4000 ? text.substring(text.length() - 4000) : text;
    }
}

package de.welreren.spooler.oms2oms.http;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job printed to the OMS2OMS printer driver of one running server arrives on another: two
 * servers, each started as spoolerstart does (without a product key, so each gets its OMS2OMS
 * service created as the Spooler does behind the licence check, see OMS2OMSSendRun and
 * OMS2OMSReceiveRun), share the API key. The source's driver sends the CreateNewJob command
 * through the signed HTTP transporter to the destination's OMS2OMS web app; the destination's
 * processor downloads the job data from the source and commits the job with the source's variables.
 */
public class OMS2OMSJobTransferTest {

    private static final String API_KEY = "oms2oms-job-test-key";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process source, destination;

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        for (Process p : new Process[] { source, destination }) {
            if (p != null) {
                p.destroyForcibly();
            }
        }
    }

    @Test(timeout = 150000)
    public void aJobPrintedToTheOMS2OMSPrinterArrivesOnTheOtherServer() throws Exception {
        int destinationPort = freePort();
        Path destinationHome = tmp.newFolder("destination").toPath();
        File ready = destinationHome.resolve("ready").toFile();
        File received = destinationHome.resolve("received.txt").toFile();
        destination = start(destinationHome, OMS2OMSReceiveRun.class, ready.getAbsolutePath(), received.getAbsolutePath(),
            String.valueOf(destinationPort), "order-4711");
        for (long end = System.currentTimeMillis() + 60000; !ready.exists() && destination.isAlive() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertTrue(tail(destinationHome.resolve("server.log").toFile()), ready.exists());

        Path sourceHome = tmp.newFolder("source").toPath();
        File sent = sourceHome.resolve("sent.txt").toFile();
        File done = sourceHome.resolve("done").toFile();
        source = start(sourceHome, OMS2OMSSendRun.class, sent.getAbsolutePath(), done.getAbsolutePath(),
            String.valueOf(freePort()), String.valueOf(destinationPort));

        // the destination ends once the job has come (or after 90 s), then the source may stop
        destination.waitFor(100, TimeUnit.SECONDS);
        Files.createFile(done.toPath());
        source.waitFor(20, TimeUnit.SECONDS);

        String job = read(received);
        String message = read(sent) + "\n" + job + "\n--- source:\n" + tail(sourceHome.resolve("server.log").toFile())
            + "\n--- destination:\n" + tail(destinationHome.resolve("server.log").toFile());
        assertTrue(message, read(sent).startsWith("SENT "));
        assertTrue(message, read(sent).trim().endsWith(" true"));
        // the source's job data, with the source's (customer) variables
        assertEquals(message, "JOB order-4711 data of the oms2oms job", job.trim());
    }

    /** a server of this test in its own JVM: the given main class, on a copy of the config dir */
    private Process start(Path aHome, Class<?> aMain, String... aArgs) throws Exception {
        Path config = aHome.resolve("config");
        RunningServer.copyTree(RunningServer.findConfigDir(), config);
        Path bin = Files.createDirectories(aHome.resolve("run/bin"));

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
        properties.setProperty("spooler.api-key", API_KEY);
        Path props = Files.createDirectories(aHome.resolve("props"));
        try (OutputStream out = new FileOutputStream(props.resolve("spooler.properties").toFile())) {
            properties.store(out, "oms2oms test server");
        }

        String[] command = new String[8 + aArgs.length];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "--add-opens";
        command[2] = "java.base/java.util=ALL-UNNAMED";
        command[3] = "--add-opens";
        command[4] = "java.base/java.lang=ALL-UNNAMED";
        command[5] = "-cp";
        command[6] = props + File.pathSeparator + System.getProperty("java.class.path");
        command[7] = aMain.getName();
        // the config dir first, then the main's own arguments
        String[] all = new String[command.length + 1];
        System.arraycopy(command, 0, all, 0, 8);
        all[8] = config + File.separator;
        System.arraycopy(aArgs, 0, all, 9, aArgs.length);
        ProcessBuilder builder = new ProcessBuilder(all);
        builder.directory(bin.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(aHome.resolve("server.log").toFile());
        return builder.start();
    }

    private static String read(File aFile) throws Exception {
        return aFile.exists() ? new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** the OMS2OMS lines and warnings of a server's log, the rest of it left out */
    private static String tail(File aLog) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String line : read(aLog).split("\n")) {
            if (line.contains("oms2oms") || line.contains("WARN") || line.contains("Exception") || line.startsWith("\tat ")) {
                lines.append(line).append('\n');
            }
        }
        String text = lines.toString();
        return text.length() > 5000 ? text.substring(text.length() - 5000) : text;
    }
}

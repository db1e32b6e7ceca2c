package de.welreren.spooler.oms2oms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /**
     * Both servers get this key, so the destination accepts what the source signs.
     */
    private static final String API_KEY = "oms2oms-job-test-key";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process source, destination;

    /**
     * Closes the socket before returning, so the port is free but not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        for (Process p : new Process[] { source, destination }) {
            if (p != null) {
                // Kills any JVM still running after a failed or timed-out test, so it cannot hold
                // its ports.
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
        // The last argument must equal the ORDER_ID that OMS2OMSSendRun gives its job. The
        // destination waits for exactly that job.
        destination = start(destinationHome, OMS2OMSReceiveRun.class, ready.getAbsolutePath(), received.getAbsolutePath(),
            String.valueOf(destinationPort), "order-4711");
        // Waits up to 60 s and stops early if the destination JVM has died, so a crash shows up as
        // its log, not as a wait.
        for (long end = System.currentTimeMillis() + 60000; !ready.exists() && destination.isAlive() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertTrue(tail(destinationHome.resolve("server.log").toFile()), ready.exists());

        Path sourceHome = tmp.newFolder("source").toPath();
        File sent = sourceHome.resolve("sent.txt").toFile();
        File done = sourceHome.resolve("done").toFile();
        // The source gets its own free port for its web app, which the destination downloads the
        // job data from.
        source = start(sourceHome, OMS2OMSSendRun.class, sent.getAbsolutePath(), done.getAbsolutePath(),
            String.valueOf(freePort()), String.valueOf(destinationPort));

        // the destination ends once the job has come (or after 90 s), then the source may stop
        destination.waitFor(100, TimeUnit.SECONDS);
        // Written even if the destination timed out, so the source stops within its own wait.
        Files.createFile(done.toPath());
        source.waitFor(20, TimeUnit.SECONDS);

        // read gives "" for a missing file, so a failure ends in an assertion with the logs, not
        // an exception.
        String job = read(received);
        String message = read(sent) + "\n" + job + "\n--- source:\n" + tail(sourceHome.resolve("server.log").toFile())
            + "\n--- destination:\n" + tail(destinationHome.resolve("server.log").toFile());
        assertTrue(message, read(sent).startsWith("SENT "));
        // The last word is the source job's O2O_TRANSFERED variable.
        assertTrue(message, read(sent).trim().endsWith(" true"));
        // the source's job data, with the source's (customer) variables
        assertEquals(message, "JOB order-4711 data of the oms2oms job", job.trim());
    }

    /** a server of this test in its own JVM: the given main class, on a copy of the config dir */
    private Process start(Path aHome, Class<?> aMain, String... aArgs) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("spooler.apollo.enabled", "false");
        settings.setProperty("spooler.api-key", API_KEY);
        return RunningServer.startMain(aHome, settings, aMain, aArgs);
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
        // Keeps only the last 5000 characters.
        return text.length() > 5000 ? text.substring(text.length() - 5000) : text;
    }
}

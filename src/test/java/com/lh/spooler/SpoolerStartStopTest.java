/*
 * Starts the server as a separate JVM process and checks how it starts and stops.
 * prepareInstallation copies the repository's config directory into a temporary root, creates
 * run/bin as the working directory and writes a spooler.properties with fresh ports into a
 * classpath directory. spoolerstart launches the same java binary with that directory placed
 * before the test class path. The start test then polls the HTTP port and the fixed client port
 * until they accept connections, checks the HTTP answer and the answer file, and sends QUIT on
 * standard input. The -v test only reads the process output.
 */
package com.lh.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as the README starts it: spoolerstart in its own JVM, working directory run/bin, the
 * config directory of the repository (copied) given by -configdir. The HTTP port and the Apollo
 * port are free ports of this machine (spooler.properties in front of the class path); the Java
 * client port is 7033 (ClientDaemon.PORT) and must be free.
 */
public class SpoolerStartStopTest {

    /**
     * Upper bound, in milliseconds, for each port to open while the server starts.
     */
    private static final long START_TIMEOUT_MS = 120000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** -v prints the version of de/welreren/spooler/build.properties and ends */
    @Test
    public void versionFlagPrintsBuildVersion() throws Exception {
        Properties build = new Properties();
        InputStream in = getClass().getClassLoader().getResourceAsStream("de/welreren/spooler/build.properties");
        build.load(in);
        in.close();
        // run/bin must exist as the working directory even for -v; the ports themselves are not
        // used there.
        File bin = prepareInstallation(freePort(), freePort());

        Process process = spoolerstart(bin, "-v", "-doNotCheckJavaVersion");

        assertTrue("-v did not end", process.waitFor(60, TimeUnit.SECONDS));
        String output = read(process.getInputStream());
        // The expected text is release.name and build.number joined by a dot, e.g. "3.6" and "120"
        // give "OMS-Spooler Version 3.6.120".
        assertTrue(output, output.contains("OMS-Spooler Version " + build.getProperty("release.name") + "." + build.getProperty("build.number")));
    }

    /** the start brings up HTTP and the client port without a product key (113); QUIT on stdin ends it */
    @Test
    public void startsAndStopsOnQuit() throws Exception {
        int httpPort = freePort();
        File bin = prepareInstallation(httpPort, freePort());
        // ClientDaemon.PORT is fixed rather than chosen per run, so a server still shutting down
        // from another test could hold it.
        assertPortFree(ClientDaemon.PORT);
        File log = new File(folder.getRoot(), "server.log");

        // Output goes to the log file so it can be shown on failure; "../../config" from
        // root/run/bin resolves to root/config, the copy made above.
        Process process = spoolerstart(bin, log, "-doNotCheckJavaVersion", "-configdir=../../config", "-std");
        try {
            waitForPort(process, httpPort, log);
            waitForPort(process, ClientDaemon.PORT, log);

            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/oms/").openConnection();
            // Any HTTP status counts; the check is only that the server answers on the port.
            assertTrue("no http answer", http.getResponseCode() > 0);
            http.disconnect();
            // bin's parent is run, so the answer file is run/log/spooler.ans.
            File answer = new File(bin.getParentFile(), "log/spooler.ans");
            String answerText = new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
            assertTrue(answerText, answerText.startsWith("113"));

            OutputStream stdin = process.getOutputStream();
            stdin.write("QUIT\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();

            assertTrue("QUIT did not stop the server", process.waitFor(60, TimeUnit.SECONDS));
            // An exit value of 0 shows that QUIT led to a regular shutdown.
            assertEquals(0, process.exitValue());
        } finally {
            // Runs even on failure so a hung server cannot keep the ports for later tests; for a
            // process that already ended it has no effect.
            process.destroyForcibly();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Copies config/ of the repository to a temporary folder next to run/bin, the directory the
     * server runs in, and writes a spooler.properties with the given ports.
     */
    private File prepareInstallation(int aHttpPort, int aApolloPort) throws IOException {
        Path source = findRepositoryConfig();
        final Path target = folder.getRoot().toPath().resolve("config");
        try (Stream<Path> paths = Files.walk(source)) {
            // The method reference turns the stream into an Iterable for the for-each; Files.walk
            // yields each directory before its contents, so directories exist before files are
            // copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The source root relativizes to an empty path, so it maps to target itself.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File bin = new File(folder.getRoot(), "run/bin");
        // mkdirs returns true only when it created the directory, so a leftover run/bin fails
        // here.
        assertTrue(bin.mkdirs());

        Properties properties = new Properties();
        // Starts from the spooler.properties on the test class path and changes only the ports, so
        // every other setting stays as shipped.
        InputStream in = getClass().getClassLoader().getResourceAsStream("spooler.properties");
        properties.load(in);
        in.close();
        properties.setProperty("spooler.http-service.port", String.valueOf(aHttpPort));
        properties.setProperty("spooler.apollo-broker.port", String.valueOf(aApolloPort));
        // Broker and worker get the same port.
        properties.setProperty("spooler.apollo-worker.port", String.valueOf(aApolloPort));
        File classes = new File(folder.getRoot(), "classpath");
        assertTrue(classes.mkdirs());
        // Written into the classpath directory that spoolerstart puts first on the class path, so
        // this file shadows the original.
        OutputStream out = new FileOutputStream(new File(classes, "spooler.properties"));
        properties.store(out, "test ports");
        out.close();
        return bin;
    }

    private Path findRepositoryConfig() {
        // Walks from the working directory up to the file system root until a directory holds
        // config/spoolerinst.xml.
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File config = new File(dir, "config/spoolerinst.xml");
            if (config.isFile()) {
                return config.getParentFile().toPath();
            }
        }
        throw new IllegalStateException("config/spoolerinst.xml not found above " + System.getProperty("user.dir"));
    }

    private Process spoolerstart(File aWorkDir, String... aArgs) throws IOException {
        return spoolerstart(aWorkDir, null, aArgs);
    }

    private Process spoolerstart(File aWorkDir, File aLog, String... aArgs) throws IOException {
        List<String> command = new ArrayList<String>();
        // Uses the java binary of the JVM running the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(new File(folder.getRoot(), "classpath").getPath() + File.pathSeparator + System.getProperty("java.class.path"));
        command.add("spoolerstart");
        for (String arg : aArgs) {
            command.add(arg);
        }
        // Standard error is merged into standard output; without a log file the caller reads both
        // through getInputStream, as the -v test does.
        ProcessBuilder builder = new ProcessBuilder(command).directory(aWorkDir).redirectErrorStream(true);
        if (aLog != null) {
            builder.redirectOutput(aLog);
        }
        return builder.start();
    }

    private static void waitForPort(Process aProcess, int aPort, File aLog) throws Exception {
        // Tries to connect every 500 ms, each attempt with a 500 ms connect timeout, until the
        // deadline.
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (!aProcess.isAlive()) {
                // A server that exits fails the test at once, with its exit value and the end of
                // the log, instead of waiting out the timeout.
                fail("server ended with " + aProcess.exitValue() + ":\n" + tail(aLog));
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", aPort), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        fail("port " + aPort + " not open:\n" + tail(aLog));
    }

    /** waits up to 2 minutes for the port, which a server of another test may still hold */
    private static void assertPortFree(int aPort) throws InterruptedException {
        // The sleep of 500 ms sits in the loop's update part, so it runs after each failed bind
        // until the two minutes are up.
        for (long until = System.currentTimeMillis() + 120000; System.currentTimeMillis() < until; Thread.sleep(500)) {
            try (ServerSocket socket = new ServerSocket(aPort)) {
                return;
            } catch (IOException e) {
                // still in use
            }
        }
        fail("port " + aPort + " is in use");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(InputStream aIn) throws IOException {
        StringBuilder buf = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(aIn, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            buf.append(line).append('\n');
        }
        return buf.toString();
    }

    private static String tail(File aLog) throws IOException {
        // ISO-8859-1 decodes any byte sequence, so a log with arbitrary bytes can still be read.
        List<String> lines = Files.readAllLines(aLog.toPath(), StandardCharsets.ISO_8859_1);
        // Only the last 40 lines are kept; Math.max handles logs with fewer lines.
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }
}

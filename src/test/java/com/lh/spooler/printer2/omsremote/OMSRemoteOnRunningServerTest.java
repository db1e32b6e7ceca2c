/*
 * Tests the HTTP, file and FTP remote drivers, each handing a job to the running server and then
 * confirming that the job arrived there. All tests share one server obtained in @BeforeClass and
 * shut down in @AfterClass. print() starts a small HTTP server that answers the job-remote path
 * with the file's bytes or with a bare error status. It then temporarily replaces the global
 * spooler with a proxy whose HTTP service returns that URL, runs the HTTP driver, and restores the
 * previous spooler. assertJobOnServer takes the remote locator from the driver's history and
 * fetches that job's data and variables from the server through signed URLs.
 */
package com.lh.spooler.printer2.omsremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriversTest.RecordingFeedback;
import com.sun.net.httpserver.HttpServer;

import de.welreren.spooler.FtpTestServer;
import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.printer.omsremote.OMSRemoteFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteHTTPPrinterDriverDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OMS remote printer drivers (HTTP, file, FTP) hand a job to another spooler: the server as
 * the program starts it (RunningServer) with its input service exported over HttpInvoker at
 * /oms/remoting/inputService. The sending spooler is this test JVM: its HTTP service only answers
 * the job-remote URL under which the remote side pulls the job data (a small HTTP server here).
 */
public class OMSRemoteOnRunningServerTest {

    /**
     * The text is pure ASCII, so writing it as ISO-8859-1 produces the same bytes the server is
     * expected to return.
     */
    private static final String DATA = "%!PS sent to the remote spooler\n";

    /**
     * Shared by every test; its HTTP port is where each driver delivers the job.
     */
    private static RunningServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RunningServer.get();
    }

    @AfterClass
    public static void stopServer() {
        RunningServer.shutdown();
    }

    private static PrintJobCommand command(final File aFile) {
        // Locator (1, 2) matches info-job-id=1 and job-id=2 in the job-remote URL that print()
        // builds.
        return new PrintJobCommand(new JobLocator(1L, 2L)) {
            @Override
            public File getDataFile() {
                return aFile;
            }

            @Override
            public InputStream getDataStream() throws Exception {
                // A new stream is opened on every call and is not closed here, so the caller must
                // close it.
                return new FileInputStream(aFile);
            }
        };
    }

    /** prints the file with the driver, the local spooler's job-remote URL answering aStatus */
    private static RecordingFeedback print(File aFile, final int aStatus) throws Exception {
        // Port 0 picks a free local port, and a backlog of 0 means the system default.
        final HttpServer jobRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jobRemote.createContext("/oms/job-remote", exchange -> {
            byte[] data = Files.readAllBytes(aFile.toPath());
            // With 200 the body length is the file size; any other status sends -1, meaning no
            // body. For 404, only the headers go out and the stream is closed empty.
            exchange.sendResponseHeaders(aStatus, aStatus == 200 ? data.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (aStatus == 200) {
                    out.write(data);
                }
            }
        });
        jobRemote.start();
        final URL url = new URL("http://127.0.0.1:" + jobRemote.getAddress().getPort() + "/oms/job-remote?info-job-id=1&job-id=2");
        // The proxy answers getJobRemoteUrl with the URL above and returns null for every other
        // method.
        InvocationHandler http = (proxy, method, args) -> "getJobRemoteUrl".equals(method.getName()) ? url : null;
        final HTTPService httpService = (HTTPService) Proxy.newProxyInstance(HTTPService.class.getClassLoader(),
                new Class<?>[] {HTTPService.class}, http);
        InvocationHandler spooler = (proxy, method, args) -> "getHTTPService".equals(method.getName()) ? httpService : null;
        // The current spooler is saved so that finally can put it back, leaving the global
        // instance unchanged for the tests that follow.
        SpoolerInt previous = Spooler.getSpoolerInstance();
        Spooler.setSpoolerInstance((SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(),
                new Class<?>[] {SpoolerInt.class}, spooler));
        try {
            OMSRemoteHTTPPrinterDriverDescriptor descriptor = new OMSRemoteHTTPPrinterDriverDescriptor();
            descriptor.setProtocol("http");
            descriptor.setHostName("127.0.0.1");
            // The descriptor points at the running server's HTTP port, where the remote input
            // service is exported.
            descriptor.setPort(String.valueOf(server.getHttpPort()));
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("TITLE", "oms-remote-test");
            vars.put("SOURCENAME", aFile.getPath());
            OMSRemoteHTTPPrinterDriver driver = new OMSRemoteHTTPPrinterDriver(descriptor, vars);
            // The driver's own protocol, host and port are set to the job-remote server, whereas
            // the descriptor names the running server.
            driver.setProtocol("http");
            driver.setHost("127.0.0.1");
            driver.setPort(jobRemote.getAddress().getPort());
            RecordingFeedback feedback = new RecordingFeedback();
            // The feedback is returned and asserted as soon as print returns, so the tests depend
            // on print finishing its work before returning.
            driver.print(command(aFile), feedback);
            return feedback;
        } finally {
            // Restoring the spooler and stopping the job-remote server happen even when the driver
            // throws.
            Spooler.setSpoolerInstance(previous);
            jobRemote.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void jobSentByTheHttpDriverAppearsOnTheRemoteServer() throws Exception {
        File file = Files.createTempFile("oms-remote", ".prn").toFile();
        Files.write(file.toPath(), DATA.getBytes(StandardCharsets.ISO_8859_1));

        // Status 200 lets the remote side pull the file's bytes.
        RecordingFeedback feedback = print(file, 200);

        // The failure message carries the driver's history and the server's log tail, so a wrong
        // result shows both sides.
        assertEquals(feedback.history + "\n" + server.logTail(), "[printed]", feedback.results.toString());
        assertJobOnServer(feedback.history.toString(), "oms-remote-test");
    }

    /** the job of the remote locator in the driver's history is on the server, with its data and title */
    private static void assertJobOnServer(String aHistory, String aTitle) throws Exception {
        // For example, "remote-locator: [12:34]" gives info-job-id 12 and job-id 34; find uses the
        // first match in the history.
        Matcher m = Pattern.compile("remote-locator: \\[(\\d+):(\\d+)\\]").matcher(aHistory);
        assertTrue(aHistory, m.find());
        // A LinkedHashMap keeps the parameters in insertion order: info-job-id first, then job-id.
        Map<String, String> job = new LinkedHashMap<String, String>();
        job.put("info-job-id", m.group(1));
        job.put("job-id", m.group(2));
        HttpURLConnection data = (HttpURLConnection) server.signedURL("/job-data", job).openConnection();
        // The body must equal DATA byte for byte, which shows the server stored the data it pulled
        // from the job-remote URL.
        assertEquals(DATA, RunningServer.read(data));
        assertEquals(200, data.getResponseCode());
        String variables = RunningServer.read((HttpURLConnection) server.signedURL("/job-variables", job).openConnection());
        // The TITLE variable given to the driver must appear among the job's variables on the
        // server.
        assertTrue(variables, variables.contains(aTitle));
    }

    /**
     * The file driver writes the job into the server's input work dir (data/input of its working
     * directory) and commits it through /oms/remoting/jobProducerSessionService.
     */
    @Test(timeout = 60000)
    public void jobWrittenByTheFileDriverIsCommittedOnTheRemoteServer() throws Exception {
        File file = Files.createTempFile("oms-remote", ".prn").toFile();
        Files.write(file.toPath(), DATA.getBytes(StandardCharsets.ISO_8859_1));
        OMSRemoteFilePrinterDriverDescriptor descriptor = new OMSRemoteFilePrinterDriverDescriptor();
        descriptor.setProtocol("http");
        descriptor.setHostName("127.0.0.1");
        descriptor.setPort(String.valueOf(server.getHttpPort()));
        // The work dir is data/input under run/bin of the server's home, where the server takes in
        // jobs.
        descriptor.setWorkDir(server.getHome().resolve("run/bin/data/input").toString());
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("TITLE", "oms-remote-file-test");
        RecordingFeedback feedback = new RecordingFeedback();

        new OMSRemoteFilePrinterDriver(descriptor, vars).print(command(file), feedback);

        assertEquals(feedback.history + "\n" + server.logTail(), "[printed]", feedback.results.toString());
        assertJobOnServer(feedback.history.toString(), "oms-remote-file-test");
    }

    /**
     * The FTP driver uploads the job into the session directory of the server's input work dir
     * (data/input of its working directory), here the home of an FTP server on a free local port
     * (Apache FtpServer), and commits it through /oms/remoting/jobProducerSessionService.
     */
    @Test(timeout = 60000)
    public void jobUploadedByTheFtpDriverIsCommittedOnTheRemoteServer() throws Exception {
        File file = Files.createTempFile("oms-remote", ".prn").toFile();
        Files.write(file.toPath(), DATA.getBytes(StandardCharsets.ISO_8859_1));
        // The server's input directory also serves as the FTP home; mkdirs creates it if it is
        // missing.
        File input = server.getHome().resolve("run/bin/data/input").toFile();
        input.mkdirs();
        int port;
        // As above, a free port is reserved briefly and then released for the FTP server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The user and password here match what the descriptor sets below, so the login succeeds,
        // unlike the refused login in the Docxworld test.
        FtpServer ftp = FtpTestServer.start(port, "remote", "pw", input);
        try {
            OMSRemoteFTPPrinterDriverDescriptor descriptor = new OMSRemoteFTPPrinterDriverDescriptor();
            descriptor.setProtocol("http");
            descriptor.setHostName("127.0.0.1");
            descriptor.setPort(String.valueOf(server.getHttpPort()));
            descriptor.setFtpHost("127.0.0.1");
            descriptor.setFtpPort(String.valueOf(port));
            descriptor.setFtpUser("remote");
            descriptor.setFtpPassword("pw");
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("TITLE", "oms-remote-ftp-test");
            RecordingFeedback feedback = new RecordingFeedback();

            new OMSRemoteFTPPrinterDriver(descriptor, vars).print(command(file), feedback);

            assertEquals(feedback.history + "\n" + server.logTail(), "[printed]", feedback.results.toString());
            assertJobOnServer(feedback.history.toString(), "oms-remote-ftp-test");
        } finally {
            // Stopping the FTP server in finally frees its port even after a failed assertion.
            ftp.stop();
        }
    }

    /** the remote side cannot pull the data: the transfer ends in ERROR, no job is committed */
    @Test(timeout = 60000)
    public void jobWhoseDataCannotBePulledIsADeliveryProblem() throws Exception {
        File file = Files.createTempFile("oms-remote", ".prn").toFile();
        Files.write(file.toPath(), DATA.getBytes(StandardCharsets.ISO_8859_1));

        // With 404 the job-remote handler sends no data, so the remote side's pull fails.
        RecordingFeedback feedback = print(file, 404);

        assertEquals(feedback.history.toString(), "[deliveryProblem]", feedback.results.toString());
        // The history must contain the transfer's ERROR state, which the driver reports as a
        // delivery problem.
        assertTrue(feedback.history.toString(), feedback.history.toString().contains("Transaction ERROR"));
    }
}

/*
 * The tests share one running server, started once through RunningServerPrinters. Each test builds
 * a driver descriptor that points at a receiver on this machine, creates a printer with
 * createPrinter and prints a job with print. It then waits for the job at the receiver, polling
 * with await under a timeout shorter than the test's own, and passes the server's log tail or the
 * job history as the failure message. The IPP test also queries the web-socket API and aborts a
 * job, and the export test round-trips the printers through signed HTTP URLs.
 */
package com.lh.spooler.printer2;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.findPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.freePort;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static com.lh.spooler.printer2.RunningServerPrinters.message;
import static com.lh.spooler.printer2.RunningServerPrinters.print;
import static com.lh.spooler.printer2.RunningServerPrinters.readAll;
import static com.lh.spooler.printer2.RunningServerPrinters.webSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lh.spooler.JobLocator;
import com.lh.spooler.session.JavaClient;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.http.servlet.websocket.WebSocketTestClient;
import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.mail.MailPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;
import de.welreren.spooler.security.TokenService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Printers of the running server (spoolerstart, see RunningServer): created by a Java client
 * (port 7033), a job uploaded over HTTP (/oms/upload-job) and printed to them (RepeatJobs_CMD)
 * arrives at each printer's host on this machine: a file, a RAW socket, a small LPD receiver,
 * Debian's ippeveprinter (package cups-ipp-utils) and GreenMail; the IPP printer's state shows in
 * the printer status of the web-socket API and a job aborted there is canceled at the printer; the
 * printers are exported and imported again. The jobs reach the printers through a task the test
 * creates (a task item that sends each job to its job printer).
 */
public class PrintersOnRunningServerTest {

    /**
     * Copied from RunningServerPrinters in startServer and shared by every test in the class.
     */
    private static RunningServer server;
    private static JavaClient client;
    private static Long userId;
    private static ExecutorService executor;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the LPD receiver in the background while the server prints.
        executor = Executors.newCachedThreadPool();
        RunningServerPrinters.start();
        server = RunningServerPrinters.server;
        client = RunningServerPrinters.client;
        userId = RunningServerPrinters.userId;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        executor.shutdownNow();
        RunningServerPrinters.stop();
    }

    @Test(timeout = 60000)
    public void jobArrivesAtTheRawPrinter() throws Exception {
        try (ServerSocket printerSocket = new ServerSocket(0)) {
            // accept gives up after 30 seconds instead of hanging until the test's 60-second
            // timeout.
            printerSocket.setSoTimeout(30000);
            RAWPrinterDriverDescriptor raw = PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor();
            raw.setHostName("127.0.0.1");
            raw.setPort(String.valueOf(printerSocket.getLocalPort()));

            print("%!PS printed to RAW", createPrinter("printers-test-raw", raw));

            // The socket is already listening, so the server's connection waits in the backlog
            // until this accept takes it.
            try (Socket s = printerSocket.accept(); InputStream in = s.getInputStream()) {
                assertEquals("%!PS printed to RAW", new String(readAll(in), StandardCharsets.ISO_8859_1));
            }
        }
    }

    @Test(timeout = 60000)
    public void jobArrivesInTheFileOfTheFilePrinter() throws Exception {
        final Path outFile = server.getHome().resolve("printers-test-file.prn");
        FilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
        file.setOutputFileName(outFile.toString());

        print("%!PS printed to a file", createPrinter("printers-test-file", file));

        // Waits until the file exists and is not empty, since it may exist before any data is
        // written; the log tail is shown on failure.
        assertTrue(server.logTail(), await(30000, () -> Files.exists(outFile) && Files.size(outFile) > 0));
        assertEquals("%!PS printed to a file", new String(Files.readAllBytes(outFile), StandardCharsets.ISO_8859_1));
    }

    @Test(timeout = 60000)
    public void jobArrivesAtTheLpdQueueOfTheLprPrinter() throws Exception {
        // receive's accept fails after 30 seconds, which is below the 40-second wait on the
        // Future.
        final ServerSocket lpd = new ServerSocket(0);
        lpd.setSoTimeout(30000);
        Future<List<String>> received = executor.submit(() -> LpdReceiver.receive(lpd));
        try {
            LPRPrinterDriverDescriptor lpr = PrinterDriverDescriptorRegistry.createLPRPrinterDriverDescriptor();
            lpr.setHostName("127.0.0.1");
            lpr.setPort(String.valueOf(lpd.getLocalPort()));
            lpr.setQueue("TESTQ");
            lpr.setStandardPortsOnly(false);

            print("%!PS printed to LPR", createPrinter("printers-test-lpr", lpr));

            List<String> got = received.get(40, TimeUnit.SECONDS);
            // The first entry is the queue, followed by the control file (whose text must contain
            // an H line) and the data file.
            assertEquals("queue:TESTQ", got.get(0));
            assertTrue(got.toString(), got.contains("data:%!PS printed to LPR"));
            assertTrue(got.toString(), got.toString().contains("control:H"));
        } finally {
            // Closing the socket also ends an accept that is still waiting.
            lpd.close();
        }
    }

    @Test(timeout = 60000)
    public void mailOfTheJobArrivesAtTheSmtpServer() throws Exception {
        final GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            MailPrinterDriverDescriptor mail = PrinterDriverDescriptorRegistry.createMailPrinterDriverDescriptor();
            mail.setSmtpHostName("127.0.0.1");
            mail.setSmtpPort(String.valueOf(smtp.getSmtp().getPort()));

            // the job's data goes as attachment of one mail to MAILTO
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("MAILTO", "anna@localhost");
            vars.put("MAILFROM", "spooler@localhost");
            vars.put("MAILSUBJECT", "From the server");
            print("printed to mail", createPrinter("printers-test-mail", mail), vars);

            // Waits up to 30 seconds for one message to arrive.
            assertTrue(server.logTail(), smtp.waitForIncomingEmail(30000, 1));
            MimeMessage received = smtp.getReceivedMessagesForDomain("anna@localhost")[0];
            assertEquals("From the server", received.getSubject());
            // The whole message is searched because the job's text travels as an attachment, not
            // as the body.
            assertTrue(GreenMailUtil.getWholeMessage(received).contains("printed to mail"));
        } finally {
            smtp.stop();
        }
    }

    /**
     * ippeveprinter on a free port: the job reaches its spool directory, the IPP job state is
     * read back into the job's history, the printer's state shows in the printer status of the
     * web-socket API (message updatePrinterStatus), and an aborted job is canceled at the printer.
     */
    @Test(timeout = 90000)
    public void jobReachesTheIppPrinterWhoseStateIsReadBack() throws Exception {
        File dir = Files.createTempDirectory("printers-test-ipp").toFile();
        File spoolDir = new File(dir, "spool");
        spoolDir.mkdirs();
        File command = new File(dir, "print.sh");
        // The script sleeps 5 seconds for any job whose file contains SLOW, which gives the later
        // abort time to hit a job still in process.
        Files.write(command.toPath(), "#!/bin/sh\nif grep -q SLOW \"$1\"; then sleep 5; fi\nexit 0\n".getBytes(StandardCharsets.US_ASCII));
        command.setExecutable(true);
        int port = freePort();
        File log = new File(dir, "ippeveprinter.log");
        // The printer is started on a free port with the spool directory and the script; -k keeps
        // job files in the spool directory so the test can search them, and its output goes to a
        // log file.
        Process printer = new ProcessBuilder("ippeveprinter", "-r", "off", "-n", "localhost", "-p", String.valueOf(port),
                "-d", spoolDir.getPath(), "-k", "-c", command.getPath(),
                "-f", "application/octet-stream,application/pdf,text/plain", "-m", "Server Test Printer", "servertestprinter")
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // The printer is ready once a connection to its port succeeds; the check is repeated
            // for up to 10 seconds.
            assertTrue("ippeveprinter did not start", await(10000, () -> {
                try (Socket s = new Socket("localhost", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }));
            IPPPrinterDriverDescriptor ipp = PrinterDriverDescriptorRegistry.createIPPPrinterDriverDescriptor();
            ipp.setHostName("localhost");
            ipp.setPort(String.valueOf(port));
            ipp.setPath("/ipp/print");
            PrinterDescriptor created = createPrinter("printers-test-ipp", ipp);
            // the driver polls the job state every 200 ms instead of 5 s (<configDir>/ipp/<printerID>.ipp.cfg)
            Path ippConfig = Files.createDirectories(server.getHome().resolve("config/ipp"));
            // The file is named after the printer ID, so it can only be written after the printer
            // exists.
            Files.write(ippConfig.resolve(created.getPrinterLocator().getPrinterID() + ".ipp.cfg"),
                    "printerDriver_jobMonitoringSleep = 200\n".getBytes(StandardCharsets.ISO_8859_1));

            final JobLocator job = print("%PDF-1.4\n% printed to IPP by the server\n", created);

            // Scans every spooled file for the job's text, because the file names are chosen by
            // the printer.
            assertTrue("job data not in " + spoolDir + "\n" + server.logTail(), await(40000, () -> {
                for (File f : spoolDir.listFiles()) {
                    if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).contains("printed to IPP by the server")) {
                        return true;
                    }
                }
                return false;
            }));
            // the driver reports the result once it has read the job's state "completed" back from
            // the printer (history messages of a job are coalesced by the server's invocation
            // queue, so the intermediate jobStateChanged messages need not all show)
            assertTrue(history(job), await(20000, () -> history(job).contains("print result: PRINTED")));

            try (WebSocketTestClient ws = webSocket()) {
                JsonObject answer = ws.call(message("updatePrinterStatus", "printerLocator",
                        new JsonPrimitive(created.getPrinterLocator().getPrinterID())));
                assertEquals(answer.toString(), "updatePrinterStatus", answer.get("type").getAsString());
                JsonObject status = answer.getAsJsonObject("status");
                assertNotNull(answer.toString(), status);
                // Expects text such as "Status: idle (3)" or "Status: processing (5)": one of the
                // two words and a single digit in parentheses.
                assertTrue(answer.toString(), status.toString().matches(".*Status: (idle|processing) \\(\\d\\).*"));
            }

            // a job aborted while the printer processes it is canceled at the printer (Cancel-Job),
            // and the driver reads the state "canceled" back
            final JobLocator slow = print("%PDF-1.4\n% SLOW job printed to IPP by the server\n", created);
            // Waiting until the SLOW job is spooled means the abort arrives while the script is
            // still sleeping.
            assertTrue("job data not in " + spoolDir, await(40000, () -> {
                for (File f : spoolDir.listFiles()) {
                    if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).contains("SLOW job")) {
                        return true;
                    }
                }
                return false;
            }));
            // The single locator is wrapped in a mutable ArrayList for the command.
            client.send(new AbortJobs_CMD(new ArrayList<JobLocator>(Collections.singletonList(slow))));
            assertTrue(history(slow), await(20000, () -> history(slow).contains("print result: ABORTED")));
        } finally {
            printer.destroy();
            // Waits up to 10 seconds for the printer to exit, then deletes the directory tree in
            // reverse order so files go before their directories.
            printer.waitFor(10, TimeUnit.SECONDS);
            try (java.util.stream.Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * The printers exported (/oms/printers-export) and imported again (/oms/printers-import): a
     * printer deleted after the export is there again with its driver's settings.
     */
    @Test(timeout = 60000)
    public void exportedPrintersAreImportedAgain() throws Exception {
        FilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
        file.setOutputFileName(server.getHome().resolve("exported.prn").toString());
        PrinterDescriptor exported = createPrinter("printers-test-export", file);

        // Tokens are signed with the running server's signature service; "expired" is a time in
        // milliseconds, here 60 seconds ahead.
        TokenService tokens = new TokenService();
        tokens.setSignatureService(server.getSignatureService());
        Map<String, String> params = new HashMap<String, String>();
        params.put("fmt", "jsonZipped");
        params.put("user-id", String.valueOf(userId));
        params.put("expired", String.valueOf(System.currentTimeMillis() + 60000));
        HttpURLConnection export = (HttpURLConnection) server.signedURL("/printers-export",
                Collections.singletonMap("token", tokens.paramsToToken(params))).openConnection();
        // A 200 and a non-empty body are required; the body is shown as text if the size check
        // fails.
        assertEquals(200, export.getResponseCode());
        byte[] zip = readAll(export.getInputStream());
        assertTrue(new String(zip, StandardCharsets.ISO_8859_1), zip.length > 0);

        client.send(new DeletePrinter_CMD(exported.getPrinterLocator()));
        // The deletion must be visible before the import, or finding the printer afterwards would
        // prove nothing.
        assertNull(findPrinter("printers-test-export"));

        Map<String, String> importParams = new HashMap<String, String>();
        importParams.put("expired", String.valueOf(System.currentTimeMillis() + 60000));
        URL importUrl = server.signedURL("/printers-import", Collections.singletonMap("token", tokens.paramsToToken(importParams)));
        Map<String, String> fields = new HashMap<String, String>();
        // Existing printers are kept, and an imported printer whose name already exists is
        // skipped, so only the deleted printer comes back.
        fields.put("deletePrinters", "false");
        fields.put("skipPrintersWithSameName", "true");
        HttpURLConnection imported = postZip(importUrl, zip, fields);
        assertEquals(RunningServer.read(imported), 200, imported.getResponseCode());

        final AtomicReference<PrinterDescriptor> again = new AtomicReference<PrinterDescriptor>();
        // compareAndSet(null, x) succeeds while the reference is null, so a null from findPrinter
        // stores null and get() fails the check, which makes await poll again; the first
        // descriptor found stays in the reference.
        assertTrue(server.logTail(), await(30000, () -> again.compareAndSet(null, findPrinter("printers-test-export")) && again.get() != null));
        // The re-created printer must carry the exported driver's output file name.
        assertEquals(file.getOutputFileName(), ((FilePrinterDriverDescriptor) again.get().getDriverDescriptor()).getOutputFileName());
    }

    /**
     * Builds the multipart body in memory: one part for each form field, then the zip as a part
     * named "file", then the closing boundary followed by "--"; the request is sent when the
     * caller asks for the response code.
     */
    private static HttpURLConnection postZip(URL aURL, byte[] aZip, Map<String, String> aFields) throws Exception {
        String boundary = "----printers-import-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> e : aFields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
                    .append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"printers.zip\"\r\n")
                .append("Content-Type: application/zip\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(aZip);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) aURL.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return c;
    }
}

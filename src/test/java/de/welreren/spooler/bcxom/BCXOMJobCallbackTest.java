/*
 * Drives the BCXOM input and its notification service against a local com.sun HttpServer. That
 * server plays the data source, the callback receiver, and a receiver that is busy at its first
 * call. The running server is started lazily by server() on first use, with two File printers and
 * the key file, so the tests do not depend on their order. The notification service is built and
 * started once in setUp and stopped in tearDown. Every request the receiver gets is recorded as a
 * string in a synchronized list, which the tests poll, since downloads and notifications happen on
 * other threads.
 */
package de.welreren.spooler.bcxom;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.message;
import static com.lh.spooler.printer2.RunningServerPrinters.webSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lh.spooler.InfoJob;
import com.lh.spooler.input.BCXOMInterfaceJobID;
import com.lh.spooler.input.InternalInterfaceJobID;
import com.lh.spooler.printer2.RunningServerPrinters;
import com.sun.net.httpserver.HttpServer;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.http.servlet.websocket.WebSocketTestClient;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BCXOM jobs: a job handed in to the running server (POST /oms/bcxom/jobs) with an API key of
 * api_keys.txt has its data downloaded from its data URL (one part or parts data/1..n) with its
 * PIN as job token, is printed, and its states are POSTed as JSON to the job's CALLBACK URL (a
 * local HTTP receiver) with the PIN as token; an unknown key and a job while acceptNewJobs is
 * false are refused. Jobs of other inputs get no notification. A receiver that answers 503 gets
 * the notification again after the retry interval; while there is nothing to send, the producer
 * waits (it does not spin).
 */
public class BCXOMJobCallbackTest {

    /**
     * This is the only key written to api_keys.txt, so any other key must get 403.
     */
    private static final String KEY = "bcxom-test-api-key";
    /**
     * Maps request paths of the /data context to the bodies served there. Job two is split into
     * parts 1 and 2, so its printout is the two joined.
     */
    private static final Map<String, String> DATA = new HashMap<>();
    private static HttpServer receiver;
    private static String host;
    /**
     * This URL answers 503 to its first call only.
     */
    private static String busyCallback;
    /**
     * Holds one "status token" entry per call to /busy; whether it is empty decides the 503.
     */
    private static final List<String> busy = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds one "method content-type token body" entry per callback request.
     */
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds one "path token" entry per data download.
     */
    private static final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Started once for the class; the last three tests call it directly, without the running
     * server.
     */
    private static BCXOMJobNotificationService service;

    @BeforeClass
    public static void setUp() throws Exception {
        DATA.put("/data/one", "%!PS job one");
        DATA.put("/data/two/1", "%!PS job two, ");
        DATA.put("/data/two/2", "part two");
        // Port 0 lets the system pick a free port, and host is built from the real port once the
        // server has started.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/callback", aExchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = aExchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                // Reads the whole body before answering, because its text goes into the record
                // that notified() searches.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            received.add(aExchange.getRequestMethod() + " " + aExchange.getRequestHeaders().getFirst("Content-Type") + " "
                + aExchange.getRequestHeaders().getFirst("X-BCXOM-JobToken") + " " + body.toString("UTF-8"));
            // A length of -1 means the response has no body.
            aExchange.sendResponseHeaders(200, -1);
            aExchange.close();
        });
        // busy at the first call
        receiver.createContext("/busy", aExchange -> {
            // The first call finds the list empty and gets 503, and every later call gets 200. A
            // notification that is retried once is therefore recorded as "503 token, 200 token".
            int status = busy.isEmpty() ? 503 : 200;
            busy.add(status + " " + aExchange.getRequestHeaders().getFirst("X-BCXOM-JobToken"));
            aExchange.sendResponseHeaders(status, -1);
            aExchange.close();
        });
        receiver.createContext("/data", aExchange -> {
            String path = aExchange.getRequestURI().getPath();
            downloads.add(path + " " + aExchange.getRequestHeaders().getFirst("X-BCXOM-JobToken"));
            // Encoded as ISO_8859_1, the same charset printed() decodes with, so the output
            // compares byte for byte.
            byte[] data = DATA.get(path).getBytes(StandardCharsets.ISO_8859_1);
            aExchange.sendResponseHeaders(200, data.length);
            aExchange.getResponseBody().write(data);
            aExchange.close();
        });
        receiver.start();
        host = "http://127.0.0.1:" + receiver.getAddress().getPort();
        busyCallback = host + "/busy";

        service = new BCXOMJobNotificationService();
        // as oms.xml gives it: the sender threads share it
        service.setHttpClient(new HttpClient(new MultiThreadedHttpConnectionManager()));
        service.setSenderThreadPoolSize(2);
        service.setMaxPendingNotifications(10);
        service.setNotificationRetryAttempts(3);
        // A 100 ms retry interval puts the second /busy call well inside the 10-second wait of the
        // 503 test.
        service.setNotificationRetryInterval(100);
        service.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        RunningServerPrinters.stop();
        service.stop();
        receiver.stop(0);
    }

    /** the running server with a File printer per job and the key in its api_keys.txt */
    private static RunningServer server() throws Exception {
        // The first caller starts and equips the server, and every later call reuses the static
        // instance.
        if (RunningServerPrinters.server == null) {
            // the server reads api_keys.txt again every half second
            RunningServer.EXTRA_PROPERTIES.setProperty("oms.bcxom.api-keys.file-check-interval", "500");
            RunningServerPrinters.start();
            for (String name : new String[] {"bcxom-one", "bcxom-two"}) {
                FilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
                // Each printer writes to its own file in the server home, at the same path that
                // printed() reads.
                file.setOutputFileName(RunningServerPrinters.server.getHome().resolve(name + ".prn").toString());
                createPrinter(name, file);
            }
            // The key file is written after the server has started, so requests are refused with
            // 403 until its next check.
            Files.write(RunningServerPrinters.server.getHome().resolve("config/users/api_keys.txt"), KEY.getBytes(StandardCharsets.UTF_8));
        }
        return RunningServerPrinters.server;
    }

    /** hands in a job of the data, printed to the printer bcxom-<data>; the HTTP status */
    private static int handIn(String aKey, String aData, int aParts) throws Exception {
        // aData names the data path, the printer and the PIN. This lets downloads, printouts and
        // callbacks be matched to their job by those strings alone.
        String job = "{\"dataURL\": \"" + host + "/data/" + aData + "\", \"parts\": " + aParts + ", \"properties\": {"
            + "\"JOBPRINTER\": \"bcxom-" + aData + "\", \"JOBPRINTERFIXED\": \"true\", \"CALLBACK\": \"" + host + "/callback\", "
            + "\"BCXOM_PIN\": \"pin-" + aData + "\", \"SAPSPOOLID\": \"4711\"}}";
        HttpURLConnection c = (HttpURLConnection) server().url("/bcxom/jobs", Collections.<String, String>emptyMap()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-BCXOM-APIKey", aKey);
        // The callback receiver is expected to get this same media type back, with a UTF-8 charset
        // added (see notified()).
        c.setRequestProperty("Content-Type", "application/de.welreren.spooler.bcxom-v1+json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(job.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and returns the status. It does not throw for 403 or
        // 503, so callers compare the number.
        return c.getResponseCode();
    }

    private static boolean printed(String aData, String aExpected) throws Exception {
        Path file = server().getHome().resolve("bcxom-" + aData + ".prn");
        // Returns false while the file is missing or not yet complete, so await can poll until the
        // whole output is written.
        return Files.exists(file) && aExpected.equals(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
    }

    private static boolean notified(String aData, String aText) {
        synchronized (received) {
            // Streaming over a synchronized list needs its lock held by hand, because handler
            // threads add entries concurrently. The prefix matches the method, content type and
            // token, so only a notification carrying pin-<aData> counts.
            return received.stream().anyMatch(r -> r.startsWith("POST application/de.welreren.spooler.bcxom-v1+json; charset=UTF-8 pin-" + aData)
                && r.contains(aText));
        }
    }

    private InfoJob bcxomJob(long aID) {
        InfoJob job = new InfoJob();
        // The BCXOM interface job ID is what makes createNotification produce a notification.
        // CALLBACK gives its target and BCXOM_PIN its token.
        job.setInterfaceJobID(new BCXOMInterfaceJobID("lfn-" + aID));
        job.setJobID(aID);
        job.setVar("CALLBACK", host + "/callback");
        job.setVar("BCXOM_PIN", "pin-" + aID);
        return job;
    }

    /**
     * The long timeout covers the lazy server start, the key check, and printing.
     */
    @Test(timeout = 180000)
    public void aJobIsDownloadedWithItsTokenPrintedAndItsStatesReachTheCallback() throws Exception {
        // 403 until the server has read the key
        assertTrue(server().logTail(), await(20000, () -> handIn(KEY, "two", 2) == 200));
        // Once the first hand-in has been accepted the key is known, so this one must succeed at
        // once.
        assertEquals(200, handIn(KEY, "one", 1));
        // Job two counts as printed only when both parts appear in order in one file.
        assertTrue(server().logTail(), await(30000, () -> printed("one", "%!PS job one") && printed("two", "%!PS job two, part two")));
        // Sorted copy, since the two jobs download concurrently in any order.
        List<String> fetched = new ArrayList<>(downloads);
        Collections.sort(fetched);
        // Each request carries its own job's PIN as X-BCXOM-JobToken, and job two is fetched as
        // two parts.
        assertEquals("[/data/one pin-one, /data/two/1 pin-two, /data/two/2 pin-two]", fetched.toString());
        // printed: spooler state 5
        assertTrue(received.toString(), await(20000, () -> notified("one", "\"jobState\": 5") && notified("two", "\"jobState\": 5")));
        // Job properties such as SAPSPOOLID come back in the notification body.
        assertTrue(received.toString(), notified("one", "\"SAPSPOOLID\": \"4711\""));
    }

    @Test(timeout = 180000)
    public void anUnknownKeyAndAJobWhileNotAcceptingNewJobsAreRefused() throws Exception {
        // Makes sure the server is up before the WebSocket connects to it.
        server();
        try (WebSocketTestClient ws = webSocket()) {
            JsonObject get = new JsonObject();
            get.addProperty("type", "getInputs");
            JsonObject inputs = ws.call(get).getAsJsonObject("inputs");
            // Reads the current inputs and sends them back with only the BCXOM flag changed, so
            // the other inputs keep their settings.
            inputs.getAsJsonObject("BCXOM").addProperty("isAcceptingNewJobs", false);
            ws.call(message("updateInputs", "inputs", inputs));
            try {
                // 403 until the server has read the key
                assertTrue(server().logTail(), await(20000, () -> handIn(KEY, "one", 1) == 503));
                // By now 503 has shown the key is known, so this 403 comes from the key check,
                // which therefore takes effect before the accepting check.
                assertEquals(403, handIn("unknown-api-key-0123", "one", 1));
            } finally {
                // Restored in finally, so a failure here cannot leave later hand-ins refused.
                inputs.getAsJsonObject("BCXOM").addProperty("isAcceptingNewJobs", true);
                ws.call(message("updateInputs", "inputs", inputs));
            }
        }
    }

    @Test
    public void jobsOfOtherInputsGetNoNotification() {
        InfoJob job = bcxomJob(9);
        // The job is the same except for its interface ID, and that ID alone turns the result into
        // null.
        job.setInterfaceJobID(new InternalInterfaceJobID("schedule"));
        assertNull(service.createNotification(job));
    }

    @Test
    public void aNotificationAnswered503IsSentAgain() throws Exception {
        InfoJob job = bcxomJob(11);
        job.setVar("CALLBACK", busyCallback);
        // sendNotification only queues the notification; delivery and retry run on the service's
        // threads, hence the polling below.
        service.sendNotification(service.createNotification(job));
        long end = System.currentTimeMillis() + 10000;
        while (busy.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Exactly two calls in this order, both with the job's token: the first refused, and the
        // retry after the interval accepted.
        assertEquals("[503 pin-11, 200 pin-11]", busy.toString());
    }

    @Test
    public void theProducerWaitsWhileThereIsNothingToSend() throws Exception {
        service.sendNotification(service.createNotification(bcxomJob(13)));
        // An empty text matches any notification that carries token pin-13.
        assertTrue(received.toString(), await(10000, () -> notified("13", "")));
        Thread producer = null;
        // The producer is found by its thread name among all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("spooler.bcxom.info-job-event-listener.notification-producer")) {
                producer = t;
            }
        }
        // the job is free again after the retry interval; then nothing is left to send
        long end = System.currentTimeMillis() + 5000;
        while (producer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(20);
        // WAITING, rather than RUNNABLE or TIMED_WAITING, shows that the producer blocks without a
        // timeout instead of polling.
        assertEquals(Thread.State.WAITING, producer.getState());
    }
}

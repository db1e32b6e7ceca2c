package de.welreren.spooler.bcxom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.InfoJob;
import com.lh.spooler.input.BCXOMInterfaceJobID;
import com.lh.spooler.input.InternalInterfaceJobID;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BCXOM job notifications: the state of a BCXOM job is POSTed as JSON to the job's CALLBACK URL
 * (a local HTTP receiver) with the job's PIN as token. Jobs of other inputs get no notification.
 * A receiver that answers 503 gets the notification again after the retry interval; while there
 * is nothing to send, the producer waits (it does not spin).
 */
public class BCXOMJobCallbackTest {

    private static HttpServer receiver;
    private static String callback;
    private static String busyCallback;
    private static final List<String> busy = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static BCXOMJobNotificationService service;

    @Before
    public void clear() {
        received.clear();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/callback", aExchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = aExchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            received.add(aExchange.getRequestMethod() + " " + aExchange.getRequestHeaders().getFirst("Content-Type") + " "
                + aExchange.getRequestHeaders().getFirst("X-BCXOM-JobToken") + " " + body.toString("UTF-8"));
            aExchange.sendResponseHeaders(200, -1);
            aExchange.close();
        });
        // busy at the first call
        receiver.createContext("/busy", aExchange -> {
            int status = busy.isEmpty() ? 503 : 200;
            busy.add(status + " " + aExchange.getRequestHeaders().getFirst("X-BCXOM-JobToken"));
            aExchange.sendResponseHeaders(status, -1);
            aExchange.close();
        });
        receiver.start();
        callback = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/callback";
        busyCallback = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/busy";

        service = new BCXOMJobNotificationService();
        // as oms.xml gives it: the sender threads share it
        service.setHttpClient(new HttpClient(new MultiThreadedHttpConnectionManager()));
        service.setSenderThreadPoolSize(2);
        service.setMaxPendingNotifications(10);
        service.setNotificationRetryAttempts(3);
        service.setNotificationRetryInterval(100);
        service.start();
    }

    @AfterClass
    public static void tearDown() {
        service.stop();
        receiver.stop(0);
    }

    private InfoJob bcxomJob(long aID) {
        InfoJob job = new InfoJob();
        job.setInterfaceJobID(new BCXOMInterfaceJobID("lfn-" + aID));
        job.setJobID(aID);
        job.setVar("CALLBACK", callback);
        job.setVar("BCXOM_PIN", "pin-" + aID);
        return job;
    }

    private void waitFor(int aCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < aCount && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(received.toString(), aCount, received.size());
    }

    @Test
    public void theJobStateIsPostedToTheCallback() throws Exception {
        InfoJobNotification n = service.createNotification(bcxomJob(7));
        service.sendNotification(n);
        waitFor(1);
        String request = received.get(0);
        assertTrue(request, request.startsWith("POST application/de.welreren.spooler.bcxom-v1+json; charset=UTF-8 pin-7 {"));
    }

    @Test
    public void jobsOfOtherInputsGetNoNotification() {
        InfoJob job = bcxomJob(9);
        job.setInterfaceJobID(new InternalInterfaceJobID("schedule"));
        assertNull(service.createNotification(job));
    }

    @Test
    public void aNotificationAnswered503IsSentAgain() throws Exception {
        InfoJob job = bcxomJob(11);
        job.setVar("CALLBACK", busyCallback);
        service.sendNotification(service.createNotification(job));
        long end = System.currentTimeMillis() + 10000;
        while (busy.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("[503 pin-11, 200 pin-11]", busy.toString());
    }

    @Test
    public void theProducerWaitsWhileThereIsNothingToSend() throws Exception {
        service.sendNotification(service.createNotification(bcxomJob(13)));
        waitFor(1);
        Thread producer = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("spooler.bcxom.info-job-event-listener.notification-producer")) {
                producer = t;
            }
        }
        // the job is free again after the retry interval; then nothing is left to send
        long end = System.currentTimeMillis() + 5000;
        while (producer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Thread.State.WAITING, producer.getState());
    }
}

/*
 * Runs two OMS2OMS services inside one JVM, each with its own Prevayler DAO in a temporary folder,
 * and checks delivery over real HTTP on localhost. setUp replaces the global Spooler instance with
 * a proxy that answers only the few calls the OMS2OMS code makes. It then builds the destination,
 * with a real HTTP receiver on a free port and a dispatcher whose one processor drops incoming
 * GetDestinationJobStatus_CMD messages into the arrived queue. Last it builds the source, with the
 * HTTP transporter and a receiver that never listens. Tests send through source.transferMessage or
 * post raw HTTP, then read arrived. tearDown stops both services, then both DAOs, cancels the
 * timer and restores the previous Spooler instance.
 */
package de.welreren.spooler.oms2oms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.welreren.oms.invoker.service.security.HmacSignatureService;

import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.OMS2OMSMessageDispatcher;
import de.welreren.spooler.oms2oms.OMS2OMSMessageReceiverInt;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.oms2oms.command.GetDestinationJobStatus_CMD;

import de.welreren.io.SerializerFactory;
import de.welreren.spooler.oms2oms.MessageLocator;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OMS2OMS between two spoolers: a job sent by the source (its OMS2OMS service with the signed HTTP
 * transporter) arrives on the destination (the OMS2OMS web app of HTTPOMS2OMSMessageReceiver on
 * its own port, its OMS2OMS service and dispatcher). The destination starts only with a licence key
 * in the program, so the test creates both services directly, as Spooler.startOMS2OMSService does.
 */
public class OMS2OMSTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the destination's dispatcher and drained by the tests with timed polls. add throws
     * IllegalStateException once 10 messages are waiting.
     */
    private final BlockingQueue<OMS2OMSMessage> arrived = new ArrayBlockingQueue<OMS2OMSMessage>(10);
    /**
     * Daemon timer shared by both transporters, so a pending retry cannot keep the JVM alive.
     * tearDown cancels it.
     */
    private final Timer timer = new Timer("oms2oms-test-timer", true);
    private SpoolerInt previous;
    private PrevaylerOMS2OMSDAO sourceDAO, destinationDAO;
    private OMS2OMSService source, destination;
    private HTTPOMS2OMSReceiverDescriptor destinationAddress;

    /**
     * Binding port 0 lets the operating system pick an unused port. The socket is closed again
     * before the number is returned, leaving the port for the receiver to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** the spooler as the OMS2OMS parts see it: started, with its signature service and OMS2OMS service */
    private SpoolerInt spooler(final HmacSignatureService aSignatures) {
        // The proxy answers four methods by name and throws UnsupportedOperationException for any
        // other, so OMS2OMS code that calls anything else fails the test loudly instead of getting
        // null. getOMS2OMSService reads the destination field at call time, so it returns the
        // destination service once setUp has assigned it.
        return (SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(), new Class<?>[] {SpoolerInt.class},
            (p, m, a) -> {
                if (m.getName().equals("getSignatureService")) return aSignatures;
                if (m.getName().equals("getOMS2OMSService")) return destination;
                if (m.getName().equals("getStatus")) return Spooler.SpoolerStatus.STARTED;
                if (m.getName().equals("toString")) return "test-spooler";
                throw new UnsupportedOperationException(m.getName());
            });
    }

    @Before
    public void setUp() throws Exception {
        // Saved before the global instance is replaced, so tearDown can put it back for other
        // tests in the same JVM.
        previous = Spooler.getSpoolerInstance();
        HmacSignatureService signatures = new HmacSignatureService();
        // Every part that asks the global Spooler for its signature service gets this one instance
        // with this one key, both the signing source and the checking destination.
        signatures.setTokenKey("oms2oms-test-key");
        Spooler.setSpoolerInstance(spooler(signatures));

        // destination: OMS2OMS web app on its own port
        destinationAddress = new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", String.valueOf(freePort()));
        destinationDAO = new PrevaylerOMS2OMSDAO(tmp.newFolder("destination").getAbsolutePath());
        destinationDAO.start();
        destination = new OMS2OMSService();
        destination.setDAO(destinationDAO);
        destination.setMessageTransporter(new HTTPOMS2OMSMessageTransporter(destination, timer));
        destination.setMessageReceiver(new HTTPOMS2OMSMessageReceiver(destinationAddress));
        // This is the only processor registered, so a GetDestinationJobStatus_CMD is the only kind
        // of message that can ever land in arrived.
        OMS2OMSMessageDispatcher dispatcher = new OMS2OMSMessageDispatcher(destination, 2);
        dispatcher.addMessageProcessor(GetDestinationJobStatus_CMD.class, aMessage -> arrived.add((OMS2OMSMessage) aMessage));
        destination.setMessageDispatcher(dispatcher);
        destination.start();

        // source: its messages go out through the signed HTTP transporter
        sourceDAO = new PrevaylerOMS2OMSDAO(tmp.newFolder("source").getAbsolutePath());
        sourceDAO.start();
        source = new OMS2OMSService();
        source.setDAO(sourceDAO);
        source.setMessageTransporter(new HTTPOMS2OMSMessageTransporter(source, timer));
        // This receiver only supplies a descriptor. Its start and stop do nothing, so nothing
        // listens on that address. The first test expects the destination to report exactly this
        // descriptor as the message's source.
        source.setMessageReceiver(new OMS2OMSMessageReceiverInt() {
            public OMS2OMSReceiverDescriptor getDescriptor() { return new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100"); }
            public void start() { }
            public void stop() { }
        });
        source.setMessageDispatcher(new OMS2OMSMessageDispatcher(source, 1));
        source.start();
    }

    @After
    public void tearDown() {
        // Services stop before their DAOs. Each one is null-checked because setUp may have failed
        // before creating it.
        if (source != null) source.stop();
        if (destination != null) destination.stop();
        if (sourceDAO != null) sourceDAO.stop();
        if (destinationDAO != null) destinationDAO.stop();
        timer.cancel();
        Spooler.setSpoolerInstance(previous);
    }

    @Test
    public void aMessageSentByTheSourceArrivesOnTheDestination() throws Exception {
        // the source asks the destination for the state of the job it sent there
        source.transferMessage(destinationAddress, new GetDestinationJobStatus_CMD(new JobLocator(7L, 12L)));

        // If nothing arrives, poll returns null after 20 s and message.getObject() then throws
        // NullPointerException, which fails the test before any assertEquals.
        OMS2OMSMessage message = arrived.poll(20, TimeUnit.SECONDS);
        assertEquals(new JobLocator(7L, 12L), ((GetDestinationJobStatus_CMD) message.getObject()).getSourceJobLocator());
        // the destination knows where it came from, to answer
        assertEquals(new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100"), message.getSourceDescriptor());

        // the destination answered OK: the message left the source's queue
        long end = System.currentTimeMillis() + 5000;
        while ((!source.getActiveOutgoingMessages().isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(20);
        // The loop above ends either when the queue is empty or after 5 s. This assert tells the
        // two cases apart.
        assertTrue(source.getActiveOutgoingMessages().isEmpty());
    }

    @Test
    public void aMessageToAnUnreachableDestinationStaysQueuedForTheRetry() throws Exception {
        // The port has just been found free, so nothing listens there and the connection is
        // refused.
        HTTPOMS2OMSReceiverDescriptor nobody = new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", String.valueOf(freePort()));
        source.transferMessage(nobody, new GetDestinationJobStatus_CMD(new JobLocator(7L, 13L)));

        // the attempt fails (connection refused); the message is kept, the next try is in 60 s
        Thread.sleep(1000);
        // A size of exactly 1 shows the failed attempt neither dropped the message nor queued it
        // twice. The 1 s sleep only has to outlast the first attempt.
        assertEquals(1, source.getActiveOutgoingMessages().size());
        assertTrue(arrived.isEmpty());
    }

    @Test
    public void anUnsignedMessageIsRefused() throws Exception {
        // The message is built by hand and posted without the transporter, so the request body
        // holds only the serialized message parameter.
        OMS2OMSMessage message = new OMS2OMSMessage(new MessageLocator(99L), new GetDestinationJobStatus_CMD(new JobLocator(7L, 14L)));
        message.setSourceDescriptor(new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100"));
        String body = "message=" + URLEncoder.encode(SerializerFactory.getSerializer().toXML(message), "UTF-8");
        // Posts straight to /oms/oms2oms on the destination's port. Writing to getOutputStream
        // with doOutput set makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.parseInt(destinationAddress.getPort()), "/oms/oms2oms").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode returns 4xx and 5xx statuses without throwing, so the status is checked
        // directly and doubles as the failure message.
        assertTrue(String.valueOf(c.getResponseCode()), c.getResponseCode() >= 400);
        // The 1 s wait shows that nothing reached the dispatcher after the refusal either.
        assertNull(arrived.poll(1, TimeUnit.SECONDS));
    }
}

/*
 * Checks over STOMP that a message on the create-job queue reaches the recording session service:
 * a bytes message as a commit and a text message as a rollback. The class setup starts the
 * embedded broker on a free local port with a level-db store under a temporary home. It waits
 * until the broker accepts connections and only then starts the input worker on the same host and
 * port. Teardown stops the worker, then the broker, and restores the home property. Both tests
 * share one service; each clears its lists first, sends one message and then waits on the service
 * for the outcome.
 */
package de.welreren.spooler.service.apollo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lh.spooler.Config;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.input.RecordingSessionService;
import de.welreren.spooler.service.input.file.LocalFileSpoolJobProducerFactory;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.fusesource.stomp.jms.StompJmsConnectionFactory;
import org.fusesource.stomp.jms.StompJmsDestination;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JMS input: the embedded Apollo broker and an input worker; a message sent to the queue
 * /queue/create-job becomes a job through the spooler's local-file producer. The spooler is seen
 * by the broker and the worker only through its factory; here it gives the local-file producer
 * factory whose session service records what is handed on.
 */
public class ApolloInputTest {

    /**
     * One folder for the whole class, because the broker, the worker and their work and home dirs
     * live for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because it is built once in the class setup and shared by both tests; the worker
     * thread writes to it, and the tests read it after waiting on it.
     */
    private static RecordingSessionService service;
    private static ApolloEmbeddedBroker broker;
    private static ApolloInputWorker worker;
    private static int port;
    private static String oldHome;

    @BeforeClass
    public static void startBrokerAndWorker() throws Exception {
        // The recording service and the producer factory are given this same dir, so the session
        // dirs the factory writes are the ones the service reads at commit.
        File workDir = tmp.newFolder("work");
        service = new RecordingSessionService(workDir);
        final LocalFileSpoolJobProducerFactory producerFactory = new LocalFileSpoolJobProducerFactory();
        producerFactory.setWorkDir(workDir);
        producerFactory.setService(service);
        // The proxy answers only getLocalFileSpoolJobProducerFactory and returns null for every
        // other method. Any spooler method with a primitive return type would therefore throw
        // NullPointerException when called.
        final SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(ApolloInputTest.class.getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return "getLocalFileSpoolJobProducerFactory".equals(aMethod.getName()) ? producerFactory : null;
                }
            });
        SpoolerFactory factory = new SpoolerFactory() {
            public SpoolerInt getSpooler() {
                return spooler;
            }
        };
        // the store goes to <spooler.job-handler.home>/data/apollo
        oldHome = Config.getProperties().getProperty("spooler.job-handler.home");
        Config.getProperties().setProperty("spooler.job-handler.home", tmp.newFolder("home").getAbsolutePath());
        // Port 0 lets the operating system pick a free port; the socket is closed at once so the
        // broker can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }

        broker = new ApolloEmbeddedBroker();
        broker.setEnabled(true);
        broker.setFactory(factory);
        broker.setHost("127.0.0.1");
        broker.setPort(port);
        broker.setStore("level-db");
        broker.start();
        // the broker starts in its own threads: wait until it takes connections
        for (int i = 0;; i++) {
            try {
                connect().close();
                break;
            } catch (Exception e) {
                // i runs from 0 to 101, giving 102 attempts with 101 sleeps of 200 ms, about 20 s
                // in all; after that the last connection error is rethrown and setup fails.
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }

        // Created only after the readiness loop, so the broker already accepts connections on the
        // port the worker is given.
        ApolloInputWorkerFactory workerFactory = new ApolloInputWorkerFactory();
        workerFactory.setFactory(factory);
        workerFactory.setHost("127.0.0.1");
        workerFactory.setPort(port);
        worker = workerFactory.getWorker();
        worker.start();
    }

    @AfterClass
    public static void stopBrokerAndWorker() {
        // The worker is stopped before the broker it was pointed at.
        worker.stop();
        broker.stop();
        // Properties rejects a null value, so an unset property is removed instead of being set
        // back.
        if (oldHome == null) {
            Config.getProperties().remove("spooler.job-handler.home");
        } else {
            Config.getProperties().setProperty("spooler.job-handler.home", oldHome);
        }
    }

    @Before
    public void clear() {
        // Locks the service's own monitor, which all its methods use, so clearing cannot
        // interleave with a commit or rollback recorded from the worker thread.
        synchronized (service) {
            service.commits.clear();
            service.rollbacks.clear();
        }
    }

    @Test(timeout = 60000)
    public void messageBecomesJob() throws Exception {
        // ISO-8859-1 turns each character into one byte, so the committed bytes can be compared
        // byte for byte.
        byte[] data = "%!PS job from the queue".getBytes("ISO-8859-1");
        Connection connection = connect();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(new StompJmsDestination("/queue/create-job"));
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(data);
            // Set in lower case; the assertion below reads it as JOBPRINTER from the commit
            // properties.
            message.setStringProperty("jobprinter", "LPT1");
            producer.send(message);
        } finally {
            connection.close();
        }
        // Waits up to 50 s for one commit. await returns silently on timeout, so a job that never
        // arrives shows up as the size assertion failing.
        service.await(1, 0, 50000);

        assertEquals(1, service.commits.size());
        RecordingSessionService.Commit commit = service.commits.get(0);
        assertEquals("apollo-job-data", commit.file);
        assertArrayEquals(data, commit.data);
        assertEquals("LPT1", commit.properties.get("JOBPRINTER"));
        // FILE is expected because the job is handed on through the local-file producer factory
        // that the proxy spooler returns.
        assertEquals("FILE", commit.properties.get("OMS:INPUT-DRIVER"));
    }

    /** a message that is not a bytes message leaves an aborted job with its properties */
    @Test(timeout = 60000)
    public void textMessageBecomesErrorJob() throws Exception {
        Connection connection = connect();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(new StompJmsDestination("/queue/create-job"));
            TextMessage message = session.createTextMessage("no job data");
            message.setStringProperty("jobprinter", "LPT2");
            producer.send(message);
        } finally {
            connection.close();
        }
        // Waits for one rollback and no commit; after a timeout the assertions below report what
        // was recorded.
        service.await(0, 1, 50000);

        assertEquals(0, service.commits.size());
        assertEquals(1, service.rollbacks.size());
    }

    /**
     * Serves both as the readiness probe in setup and as each test's connection; it throws while
     * the broker does not yet accept connections.
     */
    private static Connection connect() throws Exception {
        StompJmsConnectionFactory factory = new StompJmsConnectionFactory();
        factory.setBrokerURI("tcp://127.0.0.1:" + port);
        Connection connection = factory.createConnection("admin", "password");
        connection.start();
        return connection;
    }
}

package de.welreren.spooler.eoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;
import com.welreren.oms.invoker.service.process.Process;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.apollo.ApolloEmbeddedBroker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fusesource.stomp.jms.StompJmsConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The JMS session of eoms-service.xml: a system whose JMS host and port name a STOMP broker (the
 * spooler's embedded Apollo broker on a free local port, standing for the EOMS server's broker)
 * gets, through the hub, a JMS session; it logs in at the invoker stand-in over the Java remoting,
 * registers a session and listens on the session's queue. The process it starts there is
 * published by the invoker on the broker; its state reaches the process service's listeners.
 */
public class EOMSSessionJMSTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Broker, invoker, context and home property live for the whole class; stop undoes them in the
     * reverse order of start.
     */
    private static ApolloEmbeddedBroker broker;
    private static EOMSInvokerStandIn invoker;
    private static String port, jmsPort;
    private static ClassPathXmlApplicationContext ctx;
    private static String oldHome;

    @BeforeClass
    public static void start() throws Exception {
        // the broker keeps its store in <spooler.job-handler.home>/data/apollo
        oldHome = Config.getProperties().getProperty("spooler.job-handler.home");
        // A temporary home keeps the broker's store out of any real data directory; the old value
        // is restored in stop.
        Config.getProperties().setProperty("spooler.job-handler.home", tmp.newFolder("home").getAbsolutePath());
        // The broker takes a spooler from its factory; this proxy answers every call with null.
        final SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(EOMSSessionJMSTest.class.getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return null;
                }
            });
        // A port free at this moment, released again so the broker can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            jmsPort = String.valueOf(s.getLocalPort());
        }
        broker = new ApolloEmbeddedBroker();
        broker.setEnabled(true);
        broker.setFactory(new SpoolerFactory() {
            public SpoolerInt getSpooler() {
                return spooler;
            }
        });
        broker.setHost("127.0.0.1");
        broker.setPort(Integer.parseInt(jmsPort));
        broker.setStore("level-db");
        broker.start();

        // The invoker publishes the process states through this STOMP connection to the broker,
        // where the JMS session's queue listener receives them.
        StompJmsConnectionFactory eomsBroker = new StompJmsConnectionFactory();
        eomsBroker.setBrokerURI("tcp://127.0.0.1:" + jmsPort);
        // the broker starts in its own threads: wait until it takes connections
        for (int i = 0;; i++) {
            try {
                eomsBroker.createConnection().close();
                break;
            } catch (Exception e) {
                // Gives up after 102 failed tries 200 ms apart, about 20 s, and rethrows the last
                // connection error.
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }

        invoker = new EOMSInvokerStandIn("spooler", "secret", 1500);
        invoker.setJmsConnectionFactory(eomsBroker);
        port = String.valueOf(invoker.start());
        ctx = new ClassPathXmlApplicationContext("de/welreren/spooler/eoms/eoms-service.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ctx != null) {
            // stops the shared JMS session: its invoker session, its queue listener and its login
            ((EOMSSessionFactory) ctx.getBean("eomsSessionFactory")).closeSession("http", "127.0.0.1", port, "spooler", "secret", "127.0.0.1", jmsPort);
            ctx.close();
        }
        // Each part is stopped only if it was created, so a start that failed halfway does not end
        // in a NullPointerException here.
        if (invoker != null) invoker.stop();
        if (broker != null) broker.stop();
        // Properties takes no null values, so an unset home is removed rather than set back.
        if (oldHome == null) {
            Config.getProperties().remove("spooler.job-handler.home");
        } else {
            Config.getProperties().setProperty("spooler.job-handler.home", oldHome);
        }
    }

    /**
     * Events may come from threads other than the test's, so every method and the copy in seen
     * synchronize on the recorder; callers read only the copy.
     */
    private static class Events implements EOMSProcessListener {
        final List<String> seen = new ArrayList<String>();
        public synchronized void onExpired(EOMSProcess aEntry, String aReason) { seen.add("expired"); }
        public synchronized void onCredentialsInvalidated(EOMSProcess aEntry, String aReason) { seen.add("invalid"); }
        public synchronized void onUpdated(EOMSProcess aEntry, Process aProcess) { seen.add("updated:" + aEntry.getProcessID()); }
        public synchronized void onTerminated(EOMSProcess aEntry, Process aProcess) {
            // E.g. "terminated:5:0:eoms-jms" for process 5 with return code 0 and the termination
            // origin eoms-jms.
            seen.add("terminated:" + aEntry.getProcessID() + ":" + aProcess.getProperties().get("eoms.process.return-code")
                + ":" + aProcess.getProperties().get("EOMS:TERMINATED-ORIGIN"));
        }
        synchronized List<String> seen() { return new ArrayList<String>(seen); }
    }

    @Test(timeout = 60000)
    public void processStatesPublishedOnTheBrokerReachTheProcessService() throws Exception {
        EOMSProcessService service = (EOMSProcessService) ctx.getBean("eomsProcessService");
        Events events = new Events();
        service.addListener(events);
        try {
            // A real host and port for JMS make the hub hand out the JMS session.
            EOMSSession session = service.getSession("http", "127.0.0.1", port, "spooler", "secret", "127.0.0.1", jmsPort);
            assertTrue(session.getClass().getName(), session instanceof EOMSSessionJMS);
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("eoms.process", "aki");
            long pid = session.scheduleProcess(properties);
            // Job 13 here and 14 in the next test, so the entries of the two tests differ.
            service.add(entry(session.getSessionID(), pid, 13L));

            // asked while the process runs: the answer comes over the broker
            session.getUpdate(pid);
            awaitEndOf(events, pid);
        }
        finally {
            service.removeListener(events);
        }
    }

    /**
     * A process started in a session that is gone (closed, as when it can not be protracted) is
     * joined by the next session, as the process service's JMS check does: its states come on the
     * new session's queue.
     */
    @Test(timeout = 60000)
    public void theNextSessionJoinsTheProcessOfAClosedOne() throws Exception {
        EOMSProcessService service = (EOMSProcessService) ctx.getBean("eomsProcessService");
        EOMSSessionFactory hub = (EOMSSessionFactory) ctx.getBean("eomsSessionFactory");
        Events events = new Events();
        service.addListener(events);
        try {
            EOMSSession old = service.getSession("http", "127.0.0.1", port, "spooler", "secret", "127.0.0.1", jmsPort);
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("eoms.process", "aki");
            long pid = old.scheduleProcess(properties);
            String oldID = old.getSessionID();
            service.add(entry(oldID, pid, 14L));
            // Closing ends the old session; the process keeps running on the invoker and is joined
            // below.
            hub.closeSession(old);

            EOMSSession session = service.getSession("http", "127.0.0.1", port, "spooler", "secret", "127.0.0.1", jmsPort);
            // The service opens a new session with a new ID, not the closed one.
            assertTrue(session != old && !oldID.equals(session.getSessionID()));
            // Joining with the old session's ID sends the process's states to the new session's
            // queue.
            session.joinProcess(pid, oldID);
            awaitEndOf(events, pid);
        }
        finally {
            service.removeListener(events);
        }
    }

    /** without the broker no session opens, and the invoker session and login it made are given back */
    @Test(timeout = 60000)
    public void noSessionWithoutTheBroker() throws Exception {
        EOMSProcessService service = (EOMSProcessService) ctx.getBean("eomsProcessService");
        // Snapshot of the invoker's sessions and logins: the failed open must leave the same ones
        // behind.
        String before = invoker.getOpenSessionsAndLogins();
        String noBroker;
        // Free at this moment with nothing listening, so the connection to the broker is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            noBroker = String.valueOf(s.getLocalPort());
        }
        try {
            service.getSession("http", "127.0.0.1", port, "spooler", "secret", "127.0.0.1", noBroker);
            fail("a session without its broker must not open");
        }
        catch (Exception expected) {
            // the connection to the broker is refused
        }
        assertEquals(before, invoker.getOpenSessionsAndLogins());
    }

    /** the entry as the printer and program services add it */
    private static EOMSProcess entry(String aSessionID, long aPID, long aJob) {
        EOMSProcess entry = new EOMSProcess();
        entry.setProtocol("http");
        entry.setHost("127.0.0.1");
        entry.setPort(port);
        entry.setUser("spooler");
        entry.setPassword("secret");
        entry.setJmsHost("127.0.0.1");
        entry.setJmsPort(jmsPort);
        entry.setSessionID(aSessionID);
        entry.setJobLocator(new JobLocator(7L, aJob));
        entry.setProcessID(aPID);
        return entry;
    }

    /** the update asked for arrives, then the end of the process, published without being asked */
    private static void awaitEndOf(Events aEvents, long aPID) throws Exception {
        // One 20 s budget for both waits, checked every 20 ms; each wait ends as soon as its event
        // is in the list.
        long end = System.currentTimeMillis() + 20000;
        while (!aEvents.seen().contains("updated:" + aPID) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(aEvents.seen() + " " + invoker.getPublished(), aEvents.seen().contains("updated:" + aPID));
        String terminated = "terminated:" + aPID + ":0:eoms-jms";
        while (!aEvents.seen().contains(terminated) && System.currentTimeMillis() < end) Thread.sleep(20);
        List<String> seen = aEvents.seen();
        // The termination must be the last event: no update may follow it.
        assertEquals(seen + " " + invoker.getPublished(), terminated, seen.get(seen.size() - 1));
        // gone from the process service
        assertNull(((EOMSProcessService) ctx.getBean("eomsProcessService")).remove(EOMSProcess.getKey("http", "127.0.0.1", port, aPID)));
    }
}

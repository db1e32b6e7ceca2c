package de.welreren.spooler.eoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The EOMS sessions as eoms-service.xml wires them: the hub picks the REST session ("rest") or the
 * polling session ("polling", Java remoting) by the system's JMS host and port; each kind is shared
 * per key; both list and run processes on the invoker stand-in.
 */
public class EOMSSessionFactoryHubTest {

    private static EOMSInvokerStandIn invoker;
    private static String port;
    private static ClassPathXmlApplicationContext ctx;
    private static EOMSSessionFactoryHub hub;

    @BeforeClass
    public static void start() throws Exception {
        invoker = new EOMSInvokerStandIn("spooler", "secret", 200);
        port = String.valueOf(invoker.start());
        ctx = new ClassPathXmlApplicationContext("de/welreren/spooler/eoms/eoms-service.xml");
        hub = (EOMSSessionFactoryHub) ctx.getBean("eomsSessionFactory");
    }

    @AfterClass
    public static void stop() {
        // ctx is still null if the context failed to load in start, so it is only closed when it
        // exists.
        if (ctx != null) ctx.close();
        invoker.stop();
    }

    /**
     * Schedules a process named "program", then polls getProcess every 50 ms for at most 10 s. It
     * returns the last state seen even if that is not TERMINATED, so callers must assert the
     * status themselves.
     */
    private static Process runProcess(EOMSSession aSession) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("eoms.process", "program");
        long pid = aSession.scheduleProcess(properties);
        long end = System.currentTimeMillis() + 10000;
        Process p = aSession.getProcess(pid);
        while (p.getStatus() != ProcessStatus.TERMINATED && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            p = aSession.getProcess(pid);
        }
        return p;
    }

    @Test
    public void restSessionRunsAProcess() throws Exception {
        // "rest" in both JMS slots makes the hub build a REST session.
        EOMSSession s = hub.openSession("http", "127.0.0.1", port, "spooler", "secret", "rest", "rest");
        assertTrue(s instanceof EOMSSessionRest);
        Process p = runProcess(s);
        assertEquals(ProcessStatus.TERMINATED, p.getStatus());
        assertEquals("program", p.getProperties().get("eoms.process"));
        // the same key gives the same shared session, the five-argument open is a REST session
        assertSame(s, hub.openSession("http", "127.0.0.1", port, "spooler", "secret", "rest", "rest"));
        assertSame(s, hub.openSession("http", "127.0.0.1", port, "spooler", "secret"));
        hub.closeSession(s);
        // Once closeSession has run, the key no longer maps to s, so the same open builds a new
        // instance.
        assertNotSame(s, hub.openSession("http", "127.0.0.1", port, "spooler", "secret", "rest", "rest"));
    }

    @Test
    public void pollingSessionRunsAProcess() throws Exception {
        EOMSSession s = hub.openSession("http", "127.0.0.1", port, "spooler", "secret", "polling", "polling");
        assertTrue(s instanceof EOMSSessionPolling);
        Process p = runProcess(s);
        assertEquals(ProcessStatus.TERMINATED, p.getStatus());
        assertEquals("0", p.getProperties().get("eoms.process.return-code"));
        hub.closeSession(s);
    }

    @Test
    public void aWrongPasswordOpensNoPollingSession() throws Exception {
        // fail throws an AssertionError, which is an Error and not an Exception. The catch below
        // therefore does not swallow it, and only a real login failure passes the test.
        try {
            hub.openSession("http", "127.0.0.1", port, "spooler", "wrong", "polling", "polling");
            fail("login with a wrong password must fail");
        }
        catch (Exception expected) {
            assertTrue(expected.toString(), expected.toString().contains("bad credentials"));
        }
    }
}

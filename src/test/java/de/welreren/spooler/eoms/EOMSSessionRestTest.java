package de.welreren.spooler.eoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An EOMS session over REST to the invoker stand-in: schedules (runs) a process, reads it back and
 * terminates one, with the process events reaching the session's listeners.
 */
public class EOMSSessionRestTest {

    private static EOMSInvokerStandIn invoker;
    private static int port;

    @BeforeClass
    public static void startInvoker() throws Exception {
        invoker = new EOMSInvokerStandIn("spooler", "secret", 300);
        // start() returns the listening port as an int; session() turns it into the String the
        // setter takes.
        port = invoker.start();
    }

    @AfterClass
    public static void stopInvoker() {
        invoker.stop();
    }

    /**
     * No open or login call comes before use; the first scheduleProcess or getProcess talks to the
     * invoker with these settings. The password is a parameter so the failure test can pass a
     * wrong one.
     */
    private static EOMSSessionRest session(String aPassword) {
        EOMSSessionRest s = new EOMSSessionRest();
        s.setProtocol("http");
        s.setHost("127.0.0.1");
        s.setPort(String.valueOf(port));
        s.setUser("spooler");
        s.setPassword(aPassword);
        s.setJmsHost(EOMSSessionRest.REST_KEY);
        s.setJmsPort(EOMSSessionRest.REST_KEY);
        s.setRestEndpoint("/omsinvoker/rest/");
        return s;
    }

    /**
     * Records callbacks in arrival order and keeps the last Process. The test reads seen right
     * after getUpdate returns, so it relies on getUpdate calling the listener before it returns.
     */
    private static class Events implements EOMSSessionListener {
        final List<String> seen = new ArrayList<String>();
        Process last;
        public void onUpdated(EOMSSession aSession, Process aProcess) { seen.add("updated"); last = aProcess; }
        public void onTerminated(EOMSSession aSession, Process aProcess) { seen.add("terminated"); last = aProcess; }
    }

    /**
     * Polls every 50 ms; unlike runProcess, it fails the test with the last status once 10 s have
     * passed.
     */
    private static Process waitForStatus(EOMSSession aSession, long aPID, ProcessStatus aStatus) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Process p = aSession.getProcess(aPID);
            if (p.getStatus() == aStatus) return p;
            if (System.currentTimeMillis() > end) fail("process " + aPID + " still " + p.getStatus());
            Thread.sleep(50);
        }
    }

    @Test
    public void scheduledProcessRunsAndItsTerminationReachesTheListener() throws Exception {
        EOMSSessionRest s = session("secret");
        Events events = new Events();
        s.addListener(events);

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("eoms.process", "program");
        properties.put("oms.spooler.job", "7:12");
        long pid = s.scheduleProcess(properties);

        assertEquals("program", invoker.getStored(pid).properties.get("eoms.process"));
        s.getUpdate(pid);
        assertEquals("updated", events.seen.get(0));

        Process done = waitForStatus(s, pid, ProcessStatus.TERMINATED);
        assertEquals(pid, done.getID());
        // The "7:12" set at scheduling comes back unchanged in the finished process's properties.
        assertEquals("7:12", done.getProperties().get("oms.spooler.job"));
        assertNotNull(done.getStarted());

        // A getUpdate after TERMINATED makes "terminated" the last event, and its process carries
        // return code "0".
        s.getUpdate(pid);
        assertEquals("terminated", events.seen.get(events.seen.size() - 1));
        assertEquals("0", events.last.getProperties().get("eoms.process.return-code"));
    }

    @Test
    public void terminateSendsTheReasonAndEndsTheProcess() throws Exception {
        EOMSSessionRest s = session("secret");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("eoms.process", "aki");
        long pid = s.scheduleProcess(properties);

        s.terminateProcess(pid, "killed by test");

        // The process is read right after terminateProcess with no waiting, so the test expects
        // termination to be complete when that call returns.
        Process p = s.getProcess(pid);
        assertEquals(ProcessStatus.TERMINATED, p.getStatus());
        assertEquals("killed by test", p.getProperties().get("eoms.process.message"));
        assertEquals("143", p.getProperties().get("eoms.process.return-code"));
    }

    @Test
    public void failuresOfTheInvokerAreReported() throws Exception {
        try {
            // The HTTP status appears in parentheses in the exception message. A wrong password
            // gives "(401)", and the unknown id 424242 below gives "(404)".
            session("wrong").scheduleProcess(new HashMap<String, String>());
            fail("scheduling with a wrong password must fail");
        }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(401)"));
        }
        try {
            session("secret").getProcess(424242L);
            fail("an unknown process must fail");
        }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(404)"));
        }
    }
}

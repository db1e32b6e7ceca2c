package de.welreren.spooler.eoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lh.spooler.JobLocator;
import com.welreren.oms.invoker.service.process.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The process service of eoms-service.xml keeps the processes the printer and program services
 * start: the events of a REST session reach its listeners for the entry the services added (under
 * the key they also use to remove it), and a terminated process leaves the service.
 */
public class EOMSProcessServiceTest {

    private static EOMSInvokerStandIn invoker;
    private static String port;
    private static ClassPathXmlApplicationContext ctx;

    @BeforeClass
    public static void start() throws Exception {
        invoker = new EOMSInvokerStandIn("spooler", "secret", 200);
        // Kept as a string because getSession, setPort and getKey take the port as one.
        port = String.valueOf(invoker.start());
        ctx = new ClassPathXmlApplicationContext("de/welreren/spooler/eoms/eoms-service.xml");
    }

    @AfterClass
    public static void stop() {
        // ctx stays null when loading the context failed, and the guard keeps that failure from
        // turning into a NullPointerException here.
        if (ctx != null) ctx.close();
        invoker.stop();
    }

    private static class Events implements EOMSProcessListener {
        final List<String> seen = new ArrayList<String>();
        EOMSProcess entry;
        public void onExpired(EOMSProcess aEntry, String aReason) { seen.add("expired"); }
        public void onCredentialsInvalidated(EOMSProcess aEntry, String aReason) { seen.add("invalid"); }
        public void onUpdated(EOMSProcess aEntry, Process aProcess) { seen.add("updated"); entry = aEntry; }
        public void onTerminated(EOMSProcess aEntry, Process aProcess) { seen.add("terminated:" + aProcess.getProperties().get("eoms.process.return-code")); entry = aEntry; }
    }

    @Test
    public void sessionEventsReachTheListenersOfTheEntry() throws Exception {
        EOMSProcessService service = (EOMSProcessService) ctx.getBean("eomsProcessService");
        Events events = new Events();
        service.addListener(events);
        try {
            // as EOMSPrinterServiceImpl.print does it
            EOMSSession session = service.getSession("http", "127.0.0.1", port, "spooler", "secret");
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("eoms.process", "aki");
            long pid = session.scheduleProcess(properties);
            EOMSProcess entry = new EOMSProcess();
            entry.setProtocol("http");
            entry.setHost("127.0.0.1");
            entry.setPort(port);
            entry.setUser("spooler");
            entry.setPassword("secret");
            entry.setJmsHost(session.getJmsHost());
            entry.setJmsPort(session.getJmsPort());
            entry.setSessionID(session.getSessionID());
            entry.setJobLocator(new JobLocator(7L, 12L));
            entry.setProcessID(pid);
            service.add(entry);

            // Called well within the 200 ms run, so the first event is expected to be an update,
            // not a termination.
            session.getUpdate(pid);
            assertEquals("updated", events.seen.get(0));
            assertSame(entry, events.entry);

            long end = System.currentTimeMillis() + 10000;
            while (!invoker.getStored(pid).status.equals("terminated") && System.currentTimeMillis() < end) Thread.sleep(20);
            session.getUpdate(pid);
            // Only the last event is checked, whatever came between the two calls.
            assertEquals("terminated:0", events.seen.get(events.seen.size() - 1));
            // gone from the service: the key the abort of a job builds finds nothing
            assertNull(service.remove(EOMSProcess.getKey("http", "127.0.0.1", port, pid)));
        }
        finally {
            // In finally, so a failed assertion does not leave the listener on the context's
            // service.
            service.removeListener(events);
        }
    }
}

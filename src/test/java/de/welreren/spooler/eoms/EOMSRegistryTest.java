package de.welreren.spooler.eoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registry of EOMS systems (system/etc/eoms/eoms.registry): it pings each system on the
 * invoker's REST interface, only an online system (or a group member that is online) is selected,
 * and a system dropped from the file gets its sessions closed.
 */
public class EOMSRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EOMSInvokerStandIn invoker;
    private int port, deadPort;
    private File registryFile;
    /**
     * Starts at the current time and grows by 2000 per write, so the first file is stamped now + 2
     * s and the next one now + 4 s.
     */
    private long stamp = System.currentTimeMillis();
    private SpoolerInt previous;
    private String previousSystemDir;
    /**
     * One entry per close by coordinates, as host:port|jmsHost.
     */
    private final List<String> closed = Collections.synchronizedList(new ArrayList<String>());

    /**
     * openSession throws, so this factory cannot hand out sessions; a close by coordinates is
     * recorded without protocol, user, password or JMS port.
     */
    private final EOMSSessionFactory factory = new EOMSSessionFactory() {
        public EOMSSession openSession(String p, String h, String po, String u, String pw, String jh, String jp) { throw new UnsupportedOperationException(); }
        public void closeSession(EOMSSession aSession) { }
        public void closeSession(String p, String h, String po, String u, String pw, String jh, String jp) { closed.add(h + ":" + po + "|" + jh); }
    };

    @Before
    public void setUp() throws Exception {
        invoker = new EOMSInvokerStandIn("spooler", "secret", 100);
        port = invoker.start();
        // The socket is closed at once, so nothing listens on deadPort and a ping there finds no
        // server.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        File system = tmp.newFolder("system");
        registryFile = new File(system, "etc/eoms/eoms.registry");
        registryFile.getParentFile().mkdirs();
        previousSystemDir = Config.SystemDir;
        // The trailing separator is added here; registryFile lies below this folder under
        // etc/eoms.
        Config.SystemDir = system.getAbsolutePath() + File.separator;
        previous = Spooler.getSpoolerInstance();
        Spooler.setSpoolerInstance((SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(), new Class<?>[] {SpoolerInt.class},
            (p, m, a) -> null));
    }

    @After
    public void tearDown() {
        Spooler.setSpoolerInstance(previous);
        Config.SystemDir = previousSystemDir;
        invoker.stop();
    }

    private void writeRegistry(String aJson) throws Exception {
        // Quotes are swapped so the JSON can sit inside Java strings; any single quote in a value
        // is turned too.
        Files.write(registryFile.toPath(), aJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // a new modification time, so the registry sees the change
        stamp += 2000;
        registryFile.setLastModified(stamp);
    }

    private static String system(String aId, int aPort) {
        return "{'id':'" + aId + "','host':'127.0.0.1','port':'" + aPort + "','user':'spooler','password':'secret','remoting':'rest'}";
    }

    @Test
    public void onlyOnlineSystemsAreSelected() throws Exception {
        // The group lists down before up, so selecting the group must pass over its offline
        // member.
        writeRegistry("{'systems':[" + system("up", port) + "," + system("down", deadPort) + "],"
            + "'groups':{'fail-over':['#','down','up']}}");
        EOMSRegistry registry = new EOMSRegistry();
        registry.setSessionFactory(factory);
        registry.start();

        Properties up = registry.selectOnlineEOMSSystem("up");
        assertEquals(String.valueOf(port), up.getProperty("eoms.invoker.port"));
        // For a system with remoting "rest", "rest" comes back as the JMS host, the same value
        // recorded after the "|" of a close.
        assertEquals("rest", up.getProperty("eoms.invoker.jms.host"));
        assertEquals("up", registry.selectOnlineEOMSSystem("fail-over").getProperty("eoms.invoker.system.id"));
        try {
            // Any exception counts; the test does not depend on its type.
            registry.selectOnlineEOMSSystem("down");
            fail("a system that does not answer the ping is offline");
        }
        catch (Exception expected) {
        }
        // the offline system's sessions were closed
        assertTrue(closed.toString(), closed.contains("127.0.0.1:" + deadPort + "|rest"));
    }

    @Test
    public void aSystemDroppedFromTheFileGetsItsSessionsClosed() throws Exception {
        // Only one system here, so a later close for this port can come only from its drop.
        writeRegistry("{'systems':[" + system("up", port) + "]}");
        EOMSRegistry registry = new EOMSRegistry();
        registry.setSessionFactory(factory);
        registry.start();
        assertEquals("up", registry.selectOnlineEOMSSystem("up").getProperty("eoms.invoker.system.id"));

        writeRegistry("{'systems':[]}");
        // Called directly for one reload pass instead of waiting for the registry's own schedule;
        // the 2 s newer stamp marks the file as changed.
        registry.run();
        assertTrue(closed.toString(), closed.contains("127.0.0.1:" + port + "|rest"));
        try {
            registry.selectOnlineEOMSSystem("up");
            fail("a dropped system can't be selected");
        }
        catch (Exception expected) {
        }
    }

    @Test
    public void aMalformedRegistryFileKeepsTheKnownSystems() throws Exception {
        writeRegistry("{'systems':[" + system("up", port) + "]}");
        EOMSRegistry registry = new EOMSRegistry();
        registry.setSessionFactory(factory);
        registry.start();

        // an edit that leaves the file unreadable (cut off)
        writeRegistry("{'systems':[" + system("up", port));
        // The cut-off file has a newer stamp, so this pass reads it, yet no close may follow and
        // "up" must still be selectable.
        registry.run();
        assertTrue(closed.toString(), closed.isEmpty());
        assertEquals("up", registry.selectOnlineEOMSSystem("up").getProperty("eoms.invoker.system.id"));
    }
}

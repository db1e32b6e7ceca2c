/*
 * Tests the LPD input by speaking RFC 1179 to it through the inner Lpr client and checking what
 * reaches the producer session service. Most tests share one LPDStarter, started once per class on
 * a free port with a RecordingSessionService that records commits and rollbacks. clear() empties
 * those records before each test, and each test waits on the recorder for the expected counts
 * before asserting. startedTheSpoolersWay builds its own starter through setters instead. It gives
 * that starter a Spring context holding a real SpoolJobProducerSessionServiceImpl, whose job
 * handler is a Mockito mock reached through a proxy spooler.
 */
package de.welreren.spooler.input.lpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.LPDInterfaceJobID;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.input.RecordingSessionService;
import de.welreren.spooler.service.input.SpoolJobProducerSessionServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The LPD input (started directly, behind the licence check of the Spooler): an lpr-style client
 * sends jobs after RFC 1179, the LPD writes them through the local-file producer into a session
 * dir and hands them on to the producer session service.
 */
public class LPDInputTest {

    /**
     * Lives for the whole class, since the static starter's work dir must outlast every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static RecordingSessionService service;
    private static LPDStarter starter;
    private static int port;

    @BeforeClass
    public static void startLPD() throws Exception {
        File workDir = tmp.newFolder("work");
        service = new RecordingSessionService(workDir);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // One starter for all tests on this port; Lpr() connects to it through the static port
        // field.
        starter = new LPDStarter("127.0.0.1", port, 5000, false, 4, service, workDir.toPath());
        starter.start();
    }

    @AfterClass
    public static void stopLPD() {
        starter.stop();
    }

    @Before
    public void clear() {
        // Emptied under the service's monitor, the lock the tests' waiting and the LPD's handler
        // threads share with it.
        synchronized (service) {
            service.commits.clear();
            service.rollbacks.clear();
        }
    }

    @Test(timeout = 20000)
    public void lprJobBecomesJob() throws Exception {
        byte[] data = "%!PS\nshowpage\n".getBytes("ISO-8859-1");
        try (Lpr lpr = new Lpr()) {
            assertEquals(0, lpr.command(2, "LPT1"));
            assertEquals(0, lpr.file(2, "cfA001client", control("client", "jane", "report", "report.ps")));
            assertEquals(0, lpr.file(3, "dfA001client", data));
        }
        // The arguments are the commit and rollback counts the assertions below expect, waited for
        // up to 10 s.
        service.await(1, 0, 10000);

        assertEquals(1, service.commits.size());
        RecordingSessionService.Commit commit = service.commits.get(0);
        // The committed file has the name in.dat, not the name dfA001client that lpr sent.
        assertEquals("in.dat", commit.file);
        assertArrayEquals(data, commit.data);
        Map<String, String> p = commit.properties;
        assertEquals("LPT1", p.get("JOBPRINTER"));
        assertEquals("jane", p.get("USER"));
        assertEquals("client", p.get("HOST"));
        assertEquals("report", p.get("JOBNAME"));
        assertEquals("report.ps", p.get("FILE_NAME"));
        assertEquals("FILE", p.get("OMS:INPUT-DRIVER"));
        assertEquals("lpd:unknown", commit.sessionProperties.get("OMS:EXTERNAL-SYSTEM-ID"));
    }

    /** data file first, larger than the 64 KB buffer of the handler; the control file follows */
    @Test(timeout = 20000)
    public void dataFileBeforeControlFile() throws Exception {
        // 204817 bytes: three full 65536-byte buffers plus 8209 bytes, so the copy loop must carry
        // over a partial buffer; seed 7 makes the data the same in each run.
        byte[] data = new byte[200 * 1024 + 17];
        new Random(7).nextBytes(data);
        try (Lpr lpr = new Lpr()) {
            assertEquals(0, lpr.command(2, "queue2"));
            // The data file comes first, so the LPD must hold it until the control file gives its
            // properties; no rollback may result.
            assertEquals(0, lpr.file(3, "dfA002client", data));
            assertEquals(0, lpr.file(2, "cfA002client", control("client", "joe", "big", "big.bin")));
        }
        service.await(1, 0, 10000);

        assertEquals(1, service.commits.size());
        assertArrayEquals(data, service.commits.get(0).data);
        assertEquals("queue2", service.commits.get(0).properties.get("JOBPRINTER"));
        assertEquals(0, service.rollbacks.size());
    }

    /** lpr with several files: each data file becomes a job with the properties of the control file */
    @Test(timeout = 20000)
    public void severalDataFilesBecomeSeveralJobs() throws Exception {
        try (Lpr lpr = new Lpr()) {
            assertEquals(0, lpr.command(2, "LPT3"));
            // Two data files before the control file and one after it: all three must be committed
            // in sending order, each with the job name of the one control file.
            assertEquals(0, lpr.file(3, "dfA006client", "one".getBytes("ISO-8859-1")));
            assertEquals(0, lpr.file(3, "dfB006client", "two".getBytes("ISO-8859-1")));
            assertEquals(0, lpr.file(2, "cfA006client", control("client", "jane", "pair", "one.txt")));
            assertEquals(0, lpr.file(3, "dfC006client", "three".getBytes("ISO-8859-1")));
        }
        service.await(3, 0, 10000);

        assertEquals(3, service.commits.size());
        assertArrayEquals("one".getBytes("ISO-8859-1"), service.commits.get(0).data);
        assertArrayEquals("two".getBytes("ISO-8859-1"), service.commits.get(1).data);
        assertArrayEquals("three".getBytes("ISO-8859-1"), service.commits.get(2).data);
        for (RecordingSessionService.Commit commit : service.commits) {
            assertEquals("pair", commit.properties.get("JOBNAME"));
        }
        assertEquals(0, service.rollbacks.size());
    }

    @Test(timeout = 20000)
    public void abortedJobIsRolledBack() throws Exception {
        try (Lpr lpr = new Lpr()) {
            assertEquals(0, lpr.command(2, "LPT1"));
            assertEquals(0, lpr.file(3, "dfA003client", "abc".getBytes("ISO-8859-1")));
            // 01 abort job
            assertEquals(0, lpr.command(1, ""));
        }
        // The abort must end in one rollback and no commit.
        service.await(0, 1, 10000);

        assertEquals(1, service.rollbacks.size());
        assertEquals(0, service.commits.size());
    }

    @Test(timeout = 20000)
    public void connectionLostInDataFileRollsBack() throws Exception {
        try (Lpr lpr = new Lpr()) {
            assertEquals(0, lpr.command(2, "LPT1"));
            assertEquals(0, lpr.file(2, "cfA004client", control("client", "jane", "cut", "cut.txt")));
            // announces 1000 bytes, sends 10 and goes away
            assertEquals(0, lpr.command(3, "1000 dfA004client"));
            // Only 10 of the 1000 announced bytes are sent before try-with-resources closes the
            // socket, so the LPD reads end of stream inside the file.
            lpr.out.write(new byte[10]);
            lpr.out.flush();
        }
        service.await(0, 1, 10000);

        assertEquals(1, service.rollbacks.size());
        assertEquals(0, service.commits.size());
    }

    /**
     * the way the Spooler starts it: set up by setters, with the server's producer session service
     * from its context, which hands the job on to the job handler (a mock keeping what it gets)
     */
    @Test(timeout = 20000)
    public void startedTheSpoolersWay() throws Exception {
        File workDir = tmp.newFolder("spooler-work");
        // The answer reads the file's bytes at once, inside commitJob, because the session dir is
        // gone later; the test checks that the work dir ends empty.
        final AbstractJobHandler jobHandler = mock(AbstractJobHandler.class);
        when(jobHandler.createJob(any())).thenReturn(JobLocator.valueOf("[2:8]"));
        final Map<String, Object> committed = new HashMap<String, Object>();
        doAnswer(invocation -> {
            synchronized (committed) {
                committed.put("data", Files.readAllBytes(((File) invocation.getArgument(1)).toPath()));
                committed.put("vars", invocation.getArgument(2));
                committed.notifyAll();
            }
            return null;
        }).when(jobHandler).commitJob(eq(JobLocator.valueOf("[2:8]")), any(File.class), anyMap());
        // A proxy SpoolerInt whose only answer is the mock job handler for getJobHandler; every
        // other method returns null.
        final SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return "getJobHandler".equals(aMethod.getName()) ? jobHandler : null;
                }
            });
        SpoolJobProducerSessionServiceImpl remote = new SpoolJobProducerSessionServiceImpl();
        remote.setWorkDir(workDir);
        remote.setFactory(new SpoolerFactory() {
            public SpoolerInt getSpooler() {
                return spooler;
            }
        });
        // Registered under the name InputsRun also fetches from the server's context; refresh() is
        // needed before a Spring context can serve as parent.
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("jobProducerSessionServiceRemote", remote);
        context.refresh();
        int lpdPort;
        try (ServerSocket s = new ServerSocket(0)) {
            lpdPort = s.getLocalPort();
        }
        LPDStarter spoolerStarter = new LPDStarter();
        spoolerStarter.setParentContext(context);
        spoolerStarter.setRemoteHost("127.0.0.1");
        spoolerStarter.setLpdPort(lpdPort);
        spoolerStarter.setTimeout(5000);
        spoolerStarter.setKeepOrder(true);
        // The remote port is set as the Spooler sets it; the test's checks do not depend on it.
        spoolerStarter.setRemotePort(62616);
        spoolerStarter.setRemoteWorkDir(workDir.getAbsolutePath());
        spoolerStarter.setMaxThreads(3);
        // No pool thread exists before start().
        assertEquals(0, spoolerStarter.getCurrentPoolSize());
        spoolerStarter.start();
        try {
            try (Lpr lpr = new Lpr(lpdPort)) {
                assertEquals(0, lpr.command(2, "ordered"));
                assertEquals(0, lpr.file(2, "cfA005client", control("client", "ann", "one", "one.txt")));
                assertEquals(0, lpr.file(3, "dfA005client", "first".getBytes("ISO-8859-1")));
            }
            synchronized (committed) {
                // The loop guards against spurious wakeups; each wait lasts at most 10 s, and the
                // test's 20 s timeout bounds the whole wait.
                while (!committed.containsKey("vars")) {
                    committed.wait(10000);
                }
            }
        } finally {
            spoolerStarter.stop();
        }
        // The job id is "unknown", matching the lpd:unknown external system id checked in the
        // first test.
        verify(jobHandler).createJob(new LPDInterfaceJobID("unknown"));
        assertArrayEquals("first".getBytes("ISO-8859-1"), (byte[]) committed.get("data"));
        Map<?, ?> vars = (Map<?, ?>) committed.get("vars");
        assertEquals("ordered", vars.get("JOBPRINTER"));
        assertEquals("ann", vars.get("USER"));
        assertEquals("LPD", vars.get("OMS:INPUT-CLIENT"));
        assertEquals("the session is removed", 0, workDir.listFiles().length);
        assertEquals(3, spoolerStarter.getMaxThreads());
    }

    /**
     * RFC 1179 control lines: H host, P user, J job name, l the data file to print, N its source
     * file name; for host client the l line is always ldfA001client.
     */
    private static byte[] control(String aHost, String aUser, String aJob, String aFile) throws IOException {
        return ("H" + aHost + "\nP" + aUser + "\nJ" + aJob + "\nldfA001" + aHost + "\nN" + aFile + "\n")
            .getBytes("ISO-8859-1");
    }

    /** a minimal lpr client after RFC 1179 */
    private class Lpr implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        final InputStream in;

        Lpr() throws Exception {
            this(port);
        }

        Lpr(int aPort) throws Exception {
            Socket s = null;
            // the LPD binds its port in its own thread
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", aPort);
                } catch (IOException e) {
                    if (i > 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            socket = s;
            // A 10 s read timeout makes a missing acknowledgement fail with an exception instead
            // of hanging.
            socket.setSoTimeout(10000);
            out = socket.getOutputStream();
            in = socket.getInputStream();
        }

        /** sends a command line, returns the acknowledgement */
        int command(int aCode, String aOperand) throws IOException {
            out.write(aCode);
            out.write((aOperand + "\n").getBytes("ISO-8859-1"));
            out.flush();
            // Returns the acknowledgement byte, or -1 if the LPD closed the connection.
            return in.read();
        }

        /** sends a control (2) or data (3) file, returns 0 when both acknowledgements are 0 */
        int file(int aCode, String aName, byte[] aContent) throws IOException {
            // The header is "length name", e.g. "3 dfA006client" for "one"; a nonzero first
            // acknowledgement is returned without sending the content.
            int ack = command(aCode, aContent.length + " " + aName);
            if (ack != 0) {
                return ack;
            }
            out.write(aContent);
            // The zero byte marks the end of the file per RFC 1179.
            out.write(0);
            out.flush();
            return in.read();
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}

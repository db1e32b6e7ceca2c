/*
 * Wires an InputServiceImpl to a RAM session store, a session home dir service in a temp folder, a
 * pull transfer driver, and proxies standing in for the spooler and the system service. A local
 * JDK HTTP server serves one fixed byte array. Each test gets a JobProducer from
 * JobProducerFactory, adds a URL as job data, and polls the status until it leaves RUNNING, then
 * commits or rolls back. The mocked job handler returns one fixed locator from createJob. On
 * commitJob it stores the committed file's bytes and the job variables in the committed map for
 * the assertions.
 */
package de.welreren.spooler.ws.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
import com.lh.spooler.workflow.AbstractJobHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.input.dao.ram.RAMInputSessionDAO;
import de.welreren.spooler.ws.input.data.TransferSessionDataService;
import de.welreren.spooler.ws.input.data.pull.PullTransferJobDataDriverFactory;
import de.welreren.spooler.ws.input.exception.InputException;
import de.welreren.spooler.ws.input.producer.JobProducer;
import de.welreren.spooler.ws.input.producer.JobProducerFactory;
import de.welreren.spooler.ws.input.service.InputServiceImpl;
import de.welreren.spooler.ws.input.service.InputSessionHomeDirImpl;
import de.welreren.spooler.ws.system.SystemService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pull input: a client opens a session and adds a URL, the spooler pulls the data from the URL
 * (an HTTP server on this machine) into the session home dir; once it is received, the session is
 * committed and the data handed on to the job handler (here a mock that keeps what it gets).
 */
public class PullInputTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer http;
    private File workDir;
    private InputServiceImpl service;
    private AbstractJobHandler jobHandler;
    /**
     * Filled by the commitJob answer; the bytes are read inside the answer because the test later
     * expects the session dir to be gone.
     */
    private final Map<String, Object> committed = new HashMap<String, Object>();
    /**
     * Both what the HTTP handler sends and what the tests expect to find pulled and committed.
     */
    private final byte[] document = "%PDF-1.4 pulled document".getBytes();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; url reads the real one back from the server address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /doc.pdf has a handler, so other paths such as /missing.pdf get the server's
        // not-found response.
        http.createContext("/doc.pdf", new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                // The declared length is the exact byte count, so the body goes out with a fixed
                // length rather than chunked.
                aExchange.sendResponseHeaders(200, document.length);
                try (OutputStream out = aExchange.getResponseBody()) {
                    out.write(document);
                }
            }
        });
        http.start();

        workDir = tmp.newFolder("pull");
        InputSessionHomeDirImpl homeDirService = new InputSessionHomeDirImpl();
        homeDirService.setWorkDir(workDir.getAbsolutePath());
        homeDirService.start();

        jobHandler = mock(AbstractJobHandler.class);
        // createJob returns the same locator for any argument; commitJob is answered only for that
        // locator.
        when(jobHandler.createJob(any())).thenReturn(JobLocator.valueOf("[5:11]"));
        doAnswer(invocation -> {
            // For commitJob, argument 1 is the data file and argument 2 is the variables map.
            committed.put("data", Files.readAllBytes(((File) invocation.getArgument(1)).toPath()));
            committed.put("vars", invocation.getArgument(2));
            return null;
        }).when(jobHandler).commitJob(eq(JobLocator.valueOf("[5:11]")), any(File.class), anyMap());
        // Answers getJobHandler with the mock and every other method with null.
        final SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return "getJobHandler".equals(aMethod.getName()) ? jobHandler : null;
                }
            });
        // Every call on this proxy, whatever the method, returns the next number counting up from
        // 1; pulledUrlBecomesJob looks for its file under a folder named 1, the first number
        // handed out.
        final AtomicLong next = new AtomicLong(1);
        SystemService systemService = (SystemService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SystemService.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return next.getAndIncrement();
                }
            });

        service = new InputServiceImpl();
        // The runtime gets the service, the driver factory gets the runtime, and the service gets
        // the transfer handler built on that factory, so a pull reports back to the same service.
        InputSessionRuntime runtime = new InputSessionRuntime();
        runtime.setInputService(service);
        runtime.setSessionHomeDirService(homeDirService);
        PullTransferJobDataDriverFactory driverFactory = new PullTransferJobDataDriverFactory();
        driverFactory.setSessionRuntime(runtime);
        TransferSessionDataService transfer = new TransferSessionDataService();
        transfer.setTransferDriverFactory(driverFactory);

        service.setHomeDirService(homeDirService);
        service.setSessionDAO(new RAMInputSessionDAO());
        service.setTransferHandler(transfer);
        service.setSystemService(systemService);
        service.setFactory(new SpoolerFactory() {
            public SpoolerInt getSpooler() {
                return spooler;
            }
        });
        service.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        http.stop(0);
    }

    @Test(timeout = 20000)
    public void pulledUrlBecomesJob() throws Exception {
        JobProducer producer = producer();
        producer.addJobData(url("/doc.pdf"), "doc.pdf");

        // The pull finished and the status left RUNNING as READY_TO_COMMIT.
        assertEquals(TransactionStatus.READY_TO_COMMIT, waitWhileRunning(producer));
        File pulled = new File(new File(workDir, "1"), "doc.pdf");
        assertArrayEquals(document, Files.readAllBytes(pulled.toPath()));

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("JOBPRINTER", "LPT1");
        // The commit names the job data by the name given to addJobData and passes the job
        // properties.
        JobLocator locator = producer.commit("doc.pdf", properties);

        assertEquals(JobLocator.valueOf("[5:11]"), locator);
        // The job is created for a remote interface job ID named unknown.
        verify(jobHandler).createJob(new OMSRemoteInterfaceJobID("unknown"));
        assertArrayEquals(document, (byte[]) committed.get("data"));
        Map<?, ?> vars = (Map<?, ?>) committed.get("vars");
        assertEquals("LPT1", vars.get("JOBPRINTER"));
        // Besides the given JOBPRINTER, the committed variables carry the input driver and the
        // input client added by the service.
        assertEquals("HTTP", vars.get("OMS:INPUT-DRIVER"));
        assertEquals(OMSRemoteInterfaceJobID.NAME, vars.get("OMS:INPUT-CLIENT"));
        assertFalse("the session home dir goes with the commit", pulled.exists());
        // Once its session is committed, the producer is expected to report ERROR.
        assertEquals(TransactionStatus.ERROR, producer.getStatus());
    }

    @Test(timeout = 20000)
    public void failedPullCancelsSession() throws Exception {
        JobProducer producer = producer();
        // No handler serves this path, so the pull fails and the session ends in ERROR.
        producer.addJobData(url("/missing.pdf"), "missing.pdf");

        assertEquals(TransactionStatus.ERROR, waitWhileRunning(producer));
        try {
            producer.commit("missing.pdf", new HashMap<String, String>());
            fail("commit of a session whose data was not received");
        } catch (InputException e) {
            // expected
        }
    }

    @Test(timeout = 20000)
    public void sameNameTwiceRefused() throws Exception {
        JobProducer producer = producer();
        producer.addJobData(url("/doc.pdf"), "doc.pdf");
        try {
            // The second add with the same name throws at once, without waiting for the first
            // pull, and the message carries the name in brackets.
            producer.addJobData(url("/doc.pdf"), "doc.pdf");
            fail("the same job-data name twice in one session");
        } catch (InputException e) {
            assertEquals("double jobData[doc.pdf]", e.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void rollbackAfterCommitLeavesTheJob() throws Exception {
        JobProducer producer = producer();
        producer.addJobData(url("/doc.pdf"), "doc.pdf");
        assertEquals(TransactionStatus.READY_TO_COMMIT, waitWhileRunning(producer));
        producer.commit("doc.pdf", new HashMap<String, String>());

        // the session is terminated by the commit: a rollback now is refused, the job runs on
        producer.rollback("rollback after commit");
        // abortJob is never called, so the committed job is left as it is.
        verify(jobHandler, never()).abortJob(any(JobLocator.class));
    }

    /**
     * Each call builds a new factory on the shared service and gets a producer with no properties.
     */
    private JobProducer producer() throws InputException {
        JobProducerFactory factory = new JobProducerFactory();
        factory.setService(service);
        return factory.getProducer(new HashMap<String, String>());
    }

    private URL url(String aPath) throws Exception {
        return new URL("http://127.0.0.1:" + http.getAddress().getPort() + aPath);
    }

    /**
     * Polls every 50 ms with no limit of its own; the 20 s test timeout ends a status that stays
     * RUNNING.
     */
    private static TransactionStatus waitWhileRunning(JobProducer aProducer) throws Exception {
        TransactionStatus status = aProducer.getStatus();
        while (status == TransactionStatus.RUNNING) {
            Thread.sleep(50);
            status = aProducer.getStatus();
        }
        return status;
    }
}

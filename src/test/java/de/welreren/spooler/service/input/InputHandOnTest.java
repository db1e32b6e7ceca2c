/*
 * Tests the server's producer session service against a mocked job handler, which it reaches
 * through a proxy spooler that answers only getJobHandler. createJob returns locator [4:9] for any
 * id. commitJob for that locator copies the file's bytes and the variable map into committed at
 * the moment of the call. One test writes a job through the local-file producer and checks the job
 * id type, data, input variables and the removal of the session. The other tests call create and
 * allocate directly to see how OMS:EXTERNAL-SYSTEM-ID and OMS:FILE-NAME choose the job id, or
 * refuse it.
 */
package de.welreren.spooler.service.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.LPDInterfaceJobID;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.input.file.LocalFileSpoolJobProducerFactory;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The producer session service of the server hands a job written by a producer on to the job
 * handler: it allocates the job for the input client named by OMS:EXTERNAL-SYSTEM-ID, commits the
 * session's file with the input variables and removes the session.
 */
public class InputHandOnTest {

    /**
     * A new folder per test, so the work dir starts empty; the session-removal check counts every
     * entry in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AbstractJobHandler jobHandler;
    private SpoolJobProducerSessionServiceImpl service;
    private File workDir;
    /**
     * Filled by the commitJob answer: "data" holds the committed file's bytes and "vars" holds the
     * variable map passed in.
     */
    private final Map<String, Object> committed = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        jobHandler = mock(AbstractJobHandler.class);
        // Any job id gets the same locator, so the commitJob stub below, matched with eq on that
        // locator, applies to every created job.
        when(jobHandler.createJob(any())).thenReturn(JobLocator.valueOf("[4:9]"));
        doAnswer(invocation -> {
            // Argument 1 is the file and argument 2 the variables. The bytes are read inside the
            // answer because the test later expects the work dir to be empty.
            committed.put("data", Files.readAllBytes(((File) invocation.getArgument(1)).toPath()));
            committed.put("vars", invocation.getArgument(2));
            return null;
        }).when(jobHandler).commitJob(eq(JobLocator.valueOf("[4:9]")), any(File.class), anyMap());
        // Every spooler method except getJobHandler returns null from this proxy.
        final SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    return "getJobHandler".equals(aMethod.getName()) ? jobHandler : null;
                }
            });
        workDir = tmp.newFolder("work");
        // Given the same work dir as the producer factory in the first test, so the service finds
        // the session that the factory wrote into.
        service = new SpoolJobProducerSessionServiceImpl();
        service.setWorkDir(workDir);
        service.setFactory(new SpoolerFactory() {
            public SpoolerInt getSpooler() {
                return spooler;
            }
        });
    }

    @Test
    public void lpdJobHandedOnAsLPDJob() throws Exception {
        LocalFileSpoolJobProducerFactory factory = new LocalFileSpoolJobProducerFactory();
        factory.setWorkDir(workDir);
        factory.setService(service);
        Map<String, String> properties = new HashMap<String, String>();
        // The "lpd" prefix is expected to select an LPD job id with the rest, "unknown", as its
        // argument, as the verify below checks.
        properties.put("OMS:EXTERNAL-SYSTEM-ID", "lpd:unknown");
        SpoolJobProducer producer = factory.createProducer(properties);
        try (OutputStream out = producer.open("in.dat")) {
            out.write("lpd data".getBytes("ISO-8859-1"));
        }
        // Commits with no properties of its own, so each input variable asserted below is added on
        // the way to the job handler.
        producer.commit("in.dat", new HashMap<String, String>());

        verify(jobHandler).createJob(new LPDInterfaceJobID("unknown"));
        assertArrayEquals("lpd data".getBytes("ISO-8859-1"), (byte[]) committed.get("data"));
        Map<?, ?> vars = (Map<?, ?>) committed.get("vars");
        assertEquals("true", vars.get("OMS:INPUT"));
        assertEquals(LPDInterfaceJobID.NAME, vars.get("OMS:INPUT-CLIENT"));
        assertEquals("FILE", vars.get("OMS:INPUT-DRIVER"));
        // listFiles counts every file and dir left, so 0 means the session dir was deleted after
        // the commit.
        assertEquals("the session is removed", 0, workDir.listFiles().length);
    }

    @Test
    public void unknownInputClientRefused() throws Exception {
        SpoolJobProducerSession session = service.create(new HashMap<String, String>());
        // Set on the session after create, so allocate reads the id from the session's properties;
        // the prefix matches no input client the service knows.
        session.getProperties().put("OMS:EXTERNAL-SYSTEM-ID", "carrier-pigeon:1");
        try {
            service.allocate(session);
            // Reached only if allocate returns normally.
            org.junit.Assert.fail("an input client the spooler does not know");
        } catch (SpoolJobProducerException e) {
            assertEquals("unknown OMS:EXTERNAL-SYSTEM-ID: carrier-pigeon:1", e.getMessage());
        }
    }

    @Test
    public void withoutIdTheFileNameNamesTheJob() throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("OMS:FILE-NAME", "report.pdf");
        SpoolJobProducerSession session = service.create(properties);
        service.allocate(session);
        // With no external id, the file name becomes the argument of an OMS remote job id;
        // timeout(1000) lets the verification wait up to 1 s for the call.
        verify(jobHandler, timeout(1000)).createJob(new OMSRemoteInterfaceJobID("report.pdf"));
    }
}

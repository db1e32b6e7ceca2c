/*
 * Checks that the CreateNewJob processor commits a job only when its downloaded data matches the
 * sent hash. A local HTTP server serves the same bytes under /good and, with one bit flipped,
 * under /corrupted. Both carry the hash of the true data in Raw-Content-MD5. Each message points
 * its command's URL at one of these paths. A mocked spooler hands the processor a mocked job
 * handler, whose calls to commitJob and abortJob are then verified per job.
 */
package de.welreren.spooler.oms2oms.command.processor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.workflow.AbstractJobHandler;
import com.sun.net.httpserver.HttpServer;

import de.welreren.spooler.oms2oms.MessageLocator;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job sent by another spooler: the destination downloads the job data and commits the job only
 * when the data matches the MD5 hash the source sent with it (Raw-Content-MD5); data that does not
 * match aborts the job.
 */
public class CreateNewJob_CMD_ProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        data = "job data\n".getBytes(StandardCharsets.US_ASCII);
        // The hash is taken once from the true data and sent with both paths.
        final String md5 = hex(MessageDigest.getInstance("MD5").digest(data));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/good", exchange -> {
            exchange.getResponseHeaders().add("Raw-Content-MD5", md5);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        });
        server.createContext("/corrupted", exchange -> {
            byte[] corrupted = data.clone();
            // Flipping the lowest bit turns the first byte j (0x6A) into k (0x6B): same length,
            // different MD5.
            corrupted[0] ^= 1;
            exchange.getResponseHeaders().add("Raw-Content-MD5", md5);
            exchange.sendResponseHeaders(200, corrupted.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(corrupted); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * Each byte is written without zero padding: 0x0A gives a, not 0a, so the string can be
     * shorter than 32 characters.
     */
    private static String hex(byte[] aBytes) {
        StringBuilder sb = new StringBuilder();
        // as the source's servlet writes it
        for (byte b : aBytes) sb.append(Integer.toHexString(b & 0xFF));
        return sb.toString();
    }

    private OMS2OMSMessage message(long aJobID, String aPath) throws Exception {
        CreateNewJob_CMD cmd = new CreateNewJob_CMD(new JobLocator(7L, aJobID));
        // Each message's command points at one path of the local server.
        cmd.setURL(new URL("http", "127.0.0.1", server.getAddress().getPort(), aPath));
        OMS2OMSMessage msg = new OMS2OMSMessage(new MessageLocator(aJobID), cmd);
        msg.setSourceDescriptor(new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100"));
        return msg;
    }

    @Test
    public void jobDataThatDoesNotMatchItsHashAbortsTheJob() throws Exception {
        AbstractJobHandler jobHandler = mock(AbstractJobHandler.class);
        JobLocator good = new JobLocator(1L, 1L), corrupted = new JobLocator(1L, 2L);
        // createJob answers good on the first call and corrupted on the second, so the two
        // messages must be processed in this order.
        when(jobHandler.createJob(any(InputInterfaceJobID.class))).thenReturn(good, corrupted);
        SpoolerInt spooler = mock(SpoolerInt.class);
        when(spooler.getJobHandler()).thenReturn(jobHandler);
        OMS2OMSService service = new OMS2OMSService();
        when(spooler.getOMS2OMSService()).thenReturn(service);
        CreateNewJob_CMD_Processor processor = new CreateNewJob_CMD_Processor(spooler, tmp.newFolder("oms2oms"));

        // The good data matches its hash: the job is committed and not aborted.
        processor.processMessage(message(12L, "/good"));
        verify(jobHandler).commitJob(eq(good), any(File.class), anyMap());
        verify(jobHandler, never()).abortJob(good);

        // The altered data fails the check: the job is aborted and never committed.
        processor.processMessage(message(13L, "/corrupted"));
        verify(jobHandler, never()).commitJob(eq(corrupted), any(File.class), anyMap());
        verify(jobHandler).abortJob(corrupted);
    }
}

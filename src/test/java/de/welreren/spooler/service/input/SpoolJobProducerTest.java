/*
 * Exercises the local-file and FTP producers against a fresh RecordingSessionService and work dir
 * in each test. The local producer moves a file into a session. The FTP producer writes through an
 * FTP server started on a free port, with the given user and password and the work dir as its
 * root. Each test builds its factory with the helpers below, runs open or move and then commit,
 * and inspects the recorded commits or the exception text. Teardown stops the FTP server only when
 * the test started one.
 */
package de.welreren.spooler.service.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welreren.spooler.FtpTestServer;
import de.welreren.spooler.service.input.file.LocalFileSpoolJobProducerFactory;
import de.welreren.spooler.service.input.ftp.FTPSpoolJobProducerFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local-file and FTP producers: each writes a job into a session dir of the work dir and hands
 * it on to the producer session service. The FTP producer writes through an FTP server on this
 * machine (Apache FtpServer) whose root is the work dir.
 */
public class SpoolJobProducerTest {

    /**
     * A new folder per test, so the commits and files of one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File workDir;
    private RecordingSessionService service;
    /**
     * Stays null unless the test called startFtpServer; teardown checks it.
     */
    private FtpServer ftpServer;
    private int ftpPort;

    @Before
    public void setUp() throws Exception {
        workDir = tmp.newFolder("work");
        service = new RecordingSessionService(workDir);
    }

    @After
    public void tearDown() {
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    @Test
    public void fileProducerPicksUpFile() throws Exception {
        // Created outside the work dir, so the producer must take it from elsewhere into its
        // session.
        File input = tmp.newFile("invoice.pdf");
        byte[] data = "%PDF-1.4 invoice".getBytes("ISO-8859-1");
        Files.write(input.toPath(), data);

        // Cast because move is called on the local producer type, not on SpoolJobProducer.
        SpoolJobProducerLocal producer = (SpoolJobProducerLocal) localFactory()
            .createProducer(props("OMS:EXTERNAL-SYSTEM-ID", "oms-remote:invoice.pdf"));
        // The second argument is the name inside the session dir that commit then refers to.
        producer.move(input, "invoice.pdf");
        producer.commit("invoice.pdf", props("JOBPRINTER", "LPT1"));

        // The source must be gone, so the file was moved and not copied.
        assertFalse("the file is moved into the job", input.exists());
        assertEquals(1, service.commits.size());
        RecordingSessionService.Commit commit = service.commits.get(0);
        assertArrayEquals(data, commit.data);
        assertEquals("FILE", commit.properties.get("OMS:INPUT-DRIVER"));
        assertEquals("LPT1", commit.properties.get("JOBPRINTER"));
        // The session properties keep what createProducer was given, while the commit properties
        // hold what commit was given plus the input driver.
        assertEquals("oms-remote:invoice.pdf", commit.sessionProperties.get("OMS:EXTERNAL-SYSTEM-ID"));
    }

    @Test
    public void ftpProducerWritesThroughFtpServer() throws Exception {
        startFtpServer("oms", "secret");
        byte[] data = "PCL job data".getBytes("ISO-8859-1");

        // No properties are passed here; login does not happen yet, as the login-refused test
        // shows by failing only at open.
        SpoolJobProducer producer = ftpFactory("oms", "secret").createProducer();
        try (OutputStream out = producer.open("job.pcl")) {
            out.write(data);
        }
        producer.commit("job.pcl", new HashMap<String, String>());

        assertEquals(1, service.commits.size());
        assertArrayEquals(data, service.commits.get(0).data);
        assertEquals("FTP", service.commits.get(0).properties.get("OMS:INPUT-DRIVER"));
    }

    @Test
    public void ftpLoginRefused() throws Exception {
        startFtpServer("oms", "secret");

        // createProducer succeeds with the wrong password; the refusal comes from open.
        SpoolJobProducer producer = ftpFactory("oms", "wrong").createProducer();
        try {
            producer.open("job.pcl");
            fail("login with a wrong password");
        } catch (SpoolJobProducerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused login"));
        }
        // A failed open leaves nothing committed.
        assertEquals(0, service.commits.size());
    }

    @Test
    public void fileNameOutsideSessionRefused() throws Exception {
        SpoolJobProducer producer = localFactory().createProducer();
        try {
            // Resolved against a session dir inside the work dir, "../escape.dat" would land
            // directly in the work dir, which is why the check below looks there.
            producer.open("../escape.dat");
            fail("a name outside of the session dir");
        } catch (SpoolJobProducerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("outside of session directory"));
        }
        assertFalse(new File(workDir, "escape.dat").exists());
    }

    @Test
    public void commitWithoutDataRefused() throws Exception {
        SpoolJobProducer producer = localFactory().createProducer();
        try {
            // Neither open nor move was called, so commit is refused with exactly this message
            // even though the properties are null.
            producer.commit("in.dat", null);
            fail("commit of a producer that wrote nothing");
        } catch (SpoolJobProducerException e) {
            assertEquals("nothing to commit", e.getMessage());
        }
    }

    private SpoolJobProducerFactory localFactory() {
        LocalFileSpoolJobProducerFactory factory = new LocalFileSpoolJobProducerFactory();
        factory.setWorkDir(workDir);
        factory.setService(service);
        return factory;
    }

    private SpoolJobProducerFactory ftpFactory(String aUser, String aPassword) {
        FTPSpoolJobProducerFactory factory = new FTPSpoolJobProducerFactory();
        factory.setService(service);
        factory.setHost("127.0.0.1");
        factory.setPort(ftpPort);
        factory.setUserName(aUser);
        factory.setPassword(aPassword);
        return factory;
    }

    private void startFtpServer(String aUser, String aPassword) throws Exception {
        // Port 0 lets the operating system choose a free port; the socket is closed so the FTP
        // server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            ftpPort = s.getLocalPort();
        }
        // The FTP root is the work dir, so uploaded files land where the recording service looks
        // for session files.
        ftpServer = FtpTestServer.start(ftpPort, aUser, aPassword, workDir);
    }

    /**
     * Builds a one-entry map that can still be changed.
     */
    private static Map<String, String> props(String aKey, String aValue) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(aKey, aValue);
        return result;
    }
}

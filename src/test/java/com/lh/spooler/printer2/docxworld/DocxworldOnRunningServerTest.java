/*
 * Checks that a job printed to a Docxworld printer of each of three kinds ends up as a completed
 * request below a directory the test watches: a work dir under the server home, the home of a
 * local FTP server, or the root of a local SFTP server. The server and its logged-in client are
 * shared statics, started once before all tests and stopped once after them. Each test configures
 * a driver descriptor, creates the printer and prints a fixed string with VARIABLES. awaitRequest
 * then polls for the request, waits for request.properties to stop growing and checks the
 * variables, and the test compares the data file, or the one zip entry, with the printed string.
 */
package com.lh.spooler.printer2.docxworld;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.freePort;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static com.lh.spooler.printer2.RunningServerPrinters.print;
import static com.lh.spooler.printer2.RunningServerPrinters.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.RunningServerPrinters;

import de.welreren.spooler.FtpTestServer;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.docxworld.DocxworldFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldSFTPPrinterDriverDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Docxworld printers of the running server (see RunningServerPrinters: created by a Java client,
 * a job uploaded over HTTP and printed to them through a task): the EOMS input client (stand-in in
 * stubs/) submits the job as a request, a directory with the job data and, once completed,
 * request.properties holding the job variables; in the work dir (file), on an FTP server (Apache
 * FtpServer) or on an SFTP server (Apache SSHD), each on a free local port.
 */
public class DocxworldOnRunningServerTest {

    /** the job variables of each job printed here */
    private static final Map<String, String> VARIABLES = Collections.singletonMap("CUSTOMER", "4711");

    /**
     * Must run before any test, because createPrinter, print and history all use the static
     * server, client and userId that start sets.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        RunningServerPrinters.start();
    }

    /**
     * Runs once after all tests; each test has already stopped its own FTP or SFTP server in its
     * finally block.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        RunningServerPrinters.stop();
    }

    /** the directory of the one completed request below aRoot (it holds request.properties), null until there is one */
    private static File completedRequest(File aRoot) {
        // listFiles gives null when aRoot does not exist yet or is no directory, so that case
        // counts as no request yet instead of throwing.
        File[] dirs = aRoot.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                // A request directory without request.properties yet is skipped; of several
                // completed ones, the first in the unspecified listing order is returned.
                if (new File(d, "request.properties").isFile()) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * waits for the completed request of the job below aRoot; its properties: the job variables,
     * the data named
     */
    private static Properties awaitRequest(File aRoot, JobLocator aJob) throws Exception {
        // await checks every 200 ms for up to 40 s, and the failure message carries the job's
        // server history, showing how far the job got.
        assertTrue("no request in " + aRoot + "\n" + history(aJob), await(40000, () -> completedRequest(aRoot) != null));
        // written by a transfer that may still run: read once its size holds
        File written = new File(completedRequest(aRoot), "request.properties");
        // size starts at -1, so the loop always reads the length and sleeps at least once; it ends
        // only when two reads 300 ms apart agree, e.g. 0, 57, 57 stops at 57.
        for (long size = -1; size != written.length(); Thread.sleep(300)) {
            size = written.length();
        }
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(written)) {
            p.load(in);
        }
        // CUSTOMER comes from VARIABLES, which each test passes to print.
        assertEquals("4711", p.getProperty("CUSTOMER"));
        // local bookkeeping variables stay on this spooler
        assertNull(p.getProperty("SOURCENAME"));
        return p;
    }

    @Test(timeout = 60000)
    public void jobIsSubmittedIntoTheWorkDirOfTheFilePrinter() throws Exception {
        // Lies under the server home, so the test reads the printer's output straight from disk
        // without any transfer server.
        File work = RunningServerPrinters.server.getHome().resolve("docxworld-work").toFile();
        DocxworldFilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createDocxworldFilePrinterDriverDescriptor();
        file.setHostName("127.0.0.1");
        file.setUserName("spooler");
        file.setPassword("secret");
        file.setWorkDir(work.getPath());

        JobLocator job = print("%!PS submitted to the work dir", createPrinter("docxworld-test-file", file), VARIABLES);

        Properties request = awaitRequest(work, job);
        // request.data names the data file inside the request directory; completedRequest is
        // called again because awaitRequest returns only the properties.
        File data = new File(completedRequest(work), request.getProperty("request.data"));
        assertEquals("%!PS submitted to the work dir", new String(Files.readAllBytes(data.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test(timeout = 60000)
    public void zippedJobIsSubmittedToTheFtpServerOfTheFtpPrinter() throws Exception {
        // A fresh temporary home means completedRequest can find only this test's request.
        File home = Files.createTempDirectory("docxworld-ftp").toFile();
        int port = freePort();
        FtpServer ftp = FtpTestServer.start(port, "docx", "pw", home);
        try {
            DocxworldFTPPrinterDriverDescriptor d = PrinterDriverDescriptorRegistry.createDocxworldFTPPrinterDriverDescriptor();
            d.setHostName("127.0.0.1");
            d.setUserName("spooler");
            d.setPassword("secret");
            d.setFtpHost("127.0.0.1");
            d.setFtpPort(String.valueOf(port));
            d.setFtpUser("docx");
            d.setFtpPassword("pw");
            // With zipping on, the data arrives as the request.data name plus ".zip", holding a
            // single entry under the plain name, which the next lines check.
            d.setZip(true);

            JobLocator job = print("%!PS submitted over FTP", createPrinter("docxworld-test-ftp", d), VARIABLES);

            Properties request = awaitRequest(home, job);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(completedRequest(home), request.getProperty("request.data") + ".zip")))) {
                assertEquals(request.getProperty("request.data"), zip.getNextEntry().getName());
                assertEquals("%!PS submitted over FTP", new String(readAll(zip), StandardCharsets.ISO_8859_1));
            }
        } finally {
            // In finally, so the FTP server is stopped even when an assertion or the timeout fails
            // the test.
            ftp.stop();
        }
    }

    @Test(timeout = 60000)
    public void jobIsSubmittedToTheSftpServerOfTheSftpPrinter() throws Exception {
        File root = Files.createTempDirectory("docxworld-sftp").toFile();
        SshServer sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        // Port 0 lets SSHD choose a free port, which getPort returns only after start, so the port
        // is read at 509.
        sftp.setPort(0);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only docx/pw, the SFTP credentials the descriptor gets below; any other pair
        // would leave no request and awaitRequest would fail after 40 s.
        sftp.setPasswordAuthenticator((aUser, aPassword, aSession) -> "docx".equals(aUser) && "pw".equals(aPassword));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Each session's file system is rooted at the temporary directory, so uploads land where
        // awaitRequest looks.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sftp.start();
        try {
            DocxworldSFTPPrinterDriverDescriptor d = PrinterDriverDescriptorRegistry.createDocxworldSFTPPrinterDriverDescriptor();
            d.setHostName("127.0.0.1");
            d.setUserName("spooler");
            d.setPassword("secret");
            d.setSftpHost("127.0.0.1");
            d.setSftpPort(String.valueOf(sftp.getPort()));
            d.setSftpUser("docx");
            d.setSftpPassword("pw");

            JobLocator job = print("%!PS submitted over SFTP", createPrinter("docxworld-test-sftp", d), VARIABLES);

            Properties request = awaitRequest(root, job);
            File data = new File(completedRequest(root), request.getProperty("request.data"));
            assertEquals("%!PS submitted over SFTP", new String(Files.readAllBytes(data.toPath()), StandardCharsets.ISO_8859_1));
        } finally {
            // stop(true) closes the server immediately rather than waiting for open sessions to
            // end.
            sftp.stop(true);
        }
    }
}

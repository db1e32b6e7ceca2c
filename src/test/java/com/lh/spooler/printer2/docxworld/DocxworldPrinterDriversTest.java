/*
 * Checks that the Docxworld FTP driver reports a delivery problem and submits nothing when the FTP
 * server rejects its login. Before each test, setUp creates a new temporary directory. command
 * writes a data file into that directory and wraps it as a print job, and jobVariables supplies
 * the job's variables. The test starts an FTP server on a free port, gives the driver an FTP
 * password that differs from the server's, and prints. requests then counts the directories that
 * appeared in the server's home.
 */
package com.lh.spooler.printer2.docxworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriversTest.RecordingFeedback;

import de.welreren.spooler.FtpTestServer;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.docxworld.DocxworldFTPPrinterDriverDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;

/**
 * The error path of the Docxworld drivers: a transfer of the EOMS input client (stand-in in
 * stubs/) that fails ends as a delivery problem. The jobs that arrive are printed on the running
 * server: DocxworldOnRunningServerTest.
 */
public class DocxworldPrinterDriversTest {

    private File dir;

    @Before
    public void setUp() throws IOException {
        // Because @Before runs before every test method, each test gets its own unique directory,
        // so earlier files never show up in requests().
        dir = Files.createTempDirectory("docxworld-test").toFile();
    }

    private PrintJobCommand command(String aName, String aContent) throws IOException {
        final File f = new File(dir, aName);
        Files.write(f.toPath(), aContent.getBytes(StandardCharsets.UTF_8));
        // The anonymous subclass hands the driver exactly the file written above; the locator is
        // always info-job 1, job 5.
        return new PrintJobCommand(new JobLocator(1L, 5L)) {
            @Override
            public File getDataFile() {
                return f;
            }
        };
    }

    private static Map<String, String> jobVariables() {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("SOURCENAME", "/spool/1.prn");
        vars.put("CUSTOMER", "4711");
        return vars;
    }

    /** the request directories below aRoot, each with its files */
    private static List<File> requests(File aRoot) {
        List<File> res = new ArrayList<File>();
        // listFiles returns null when aRoot is not a readable directory, and then the result is an
        // empty list rather than an exception.
        File[] dirs = aRoot.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                // Only subdirectories count as requests; plain files at the top level of aRoot are
                // ignored.
                if (d.isDirectory()) {
                    res.add(d);
                }
            }
        }
        return res;
    }

    /** an FTP server refusing the login: a delivery problem, nothing submitted */
    @Test
    public void ftpDriverRefusedByTheFtpServerReportsADeliveryProblem() throws Exception {
        File home = new File(dir, "ftp-home");
        home.mkdirs();
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // FTP server can take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServer server = FtpTestServer.start(port, "docx", "pw", home);
        try {
            DocxworldFTPPrinterDriverDescriptor d = PrinterDriverDescriptorRegistry.createDocxworldFTPPrinterDriverDescriptor();
            d.setHostName("localhost");
            d.setUserName("spooler");
            d.setPassword("secret");
            d.setFtpHost("127.0.0.1");
            d.setFtpPort(String.valueOf(port));
            d.setFtpUser("docx");
            // This password is not the one the FTP server was started with, so the login is
            // refused.
            d.setFtpPassword("wrong");
            RecordingFeedback refused = new RecordingFeedback();

            new DocxworldFTPPrinterDriver(d, jobVariables()).print(command("second.pdf", "%PDF"), refused);

            // results must hold exactly one entry, deliveryProblem, with no printed or other
            // result next to it.
            assertEquals("[deliveryProblem]", refused.results.toString());
            assertTrue(refused.history.toString(), refused.history.get(0).startsWith("unable to print job"));
            // An empty list means the driver created no request directory in the FTP home.
            assertEquals(0, requests(home).size());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop();
        }
    }
}

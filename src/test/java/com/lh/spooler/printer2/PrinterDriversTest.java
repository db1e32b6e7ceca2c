/*
 * Each test points a driver at a file in a per-test temporary directory, a local socket or a
 * GreenMail SMTP server. It then passes the driver a PrintJobCommand whose data is a file written
 * here, and it checks the outcome that RecordingFeedback records as well as what arrived at the
 * receiving end. A receiving socket runs on the shared executor, so the driver can write while the
 * test waits on the Future. freePort supplies the GreenMail port and, when nothing is started on
 * it, a port with no listener.
 */
package com.lh.spooler.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.PrinterAdapter;
import com.lh.spooler.printer.RAWPrinter;
import com.lh.spooler.printer2.file.FilePrinterDriver;
import com.lh.spooler.printer2.mail.MailPrinterDriver;
import com.lh.spooler.printer2.raw.RAWPrinterDriver;

import de.welreren.spooler.printer.mail.MailPrinterDriverDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the drivers do beyond the jobs PrintersOnRunningServerTest prints on the running server: the
 * file driver appends the next job, a RAW printer that is off is a delivery problem, the old RAW
 * printer copies the data file to its socket (a stand-in printer on a free local port), the mail
 * driver sends the mails an XML describes (GreenMail on a free local port) and fails the job when
 * none can be sent; the IPDS driver's outside program is tested on the running server
 * (ipds.IPDSOnRunningServerTest).
 */
public class PrinterDriversTest {

    /**
     * A new directory per test, so files written by one test never reach another.
     */
    private File dir;
    private ExecutorService executor;

    @Before
    public void setUp() throws IOException {
        dir = Files.createTempDirectory("drivers-test").toFile();
        // A cached pool starts a thread for each submitted receiver, so an accept waiting in the
        // background never blocks a later submission.
        executor = Executors.newCachedThreadPool();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts a receiver still waiting after a failed test.
        executor.shutdownNow();
    }

    private File dataFile(String aName, String aContent) throws IOException {
        File f = new File(dir, aName);
        Files.write(f.toPath(), aContent.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static PrintJobCommand command(final File aFile) {
        // Every command built here carries locator (1, 2); only the two data accessors are
        // overridden, and both read the given file.
        return new PrintJobCommand(new JobLocator(1L, 2L)) {
            @Override
            public File getDataFile() {
                return aFile;
            }

            @Override
            public InputStream getDataStream() throws Exception {
                return new FileInputStream(aFile);
            }
        };
    }

    /** a printer stand-in: takes one RAW connection and keeps what arrives */
    private Future<String> rawPrinter(final ServerSocket aServer) {
        // The receiver reads until the driver closes its side, which marks the end of the job, and
        // then closes the server socket, so it serves exactly one connection.
        return executor.submit(new Callable<String>() {
            public String call() throws Exception {
                try (Socket s = aServer.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        data.write(buffer, 0, n);
                    }
                    // ISO-8859-1 maps each byte to one char, so the received bytes compare one to
                    // one with the sent text.
                    return new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
                } finally {
                    aServer.close();
                }
            }
        });
    }

    @Test
    public void fileDriverWritesTheJobAndAppendsTheNext() throws Exception {
        File work = new File(dir, "work");
        RecordingFeedback feedback = new RecordingFeedback();
        // Both drivers name the same relative output file, which ends up under the work directory;
        // with the third argument true, the second job's data follows the first in that file,
        // "first;" then "second".
        new FilePrinterDriver(new File("out/job.prn"), work.toPath(), true).print(command(dataFile("a", "first;")), feedback);
        new FilePrinterDriver(new File("out/job.prn"), work.toPath(), true).print(command(dataFile("b", "second")), feedback);

        assertEquals("[printed, printed]", feedback.results.toString());
        assertEquals("first;second", new String(Files.readAllBytes(new File(work, "out/job.prn").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileDriverKeepsTheEarlierOutputWhenAnAppendedJobFails() throws Exception {
        File work = new File(dir, "work");
        RecordingFeedback feedback = new RecordingFeedback();
        new FilePrinterDriver(new File("out/job.prn"), work.toPath(), true).print(command(dataFile("a", "first;")), feedback);
        // Only getDataStream is overridden, and its stream throws on the first read, so the
        // failure happens while the driver copies data.
        PrintJobCommand broken = new PrintJobCommand(new JobLocator(1L, 3L)) {
            @Override
            public InputStream getDataStream() {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("data file unreadable");
                    }
                };
            }
        };
        new FilePrinterDriver(new File("out/job.prn"), work.toPath(), true).print(broken, feedback);

        assertEquals("[printed, deliveryProblem]", feedback.results.toString());
        // The failed append must leave the file exactly as the first job wrote it.
        assertEquals("first;", new String(Files.readAllBytes(new File(work, "out/job.prn").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void rawDriverReportsAPrinterThatIsOffAsDeliveryProblem() throws Exception {
        // Binding port 0 and closing at once gives a port where nothing listens, so the driver's
        // connection is refused.
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        server.close();
        RecordingFeedback feedback = new RecordingFeedback();

        new RAWPrinterDriver("localhost", port).print(command(dataFile("raw", "x")), feedback);

        assertEquals("[deliveryProblem]", feedback.results.toString());
    }

    @Test
    public void oldRawPrinterCopiesTheDataFileToThePrinter() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Future<String> received = rawPrinter(server);
        final File data = dataFile("old", "old raw job");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The subclass points the job's data path at the temporary file instead of the printer's
        // own job storage.
        RAWPrinter printer = new RAWPrinter("localhost", server.getLocalPort()) {
            @Override
            protected String getJobDataPath(JobLocator aJobLocator) {
                return data.getPath();
            }
        };
        printer.addPrinterListener(new PrinterAdapter() {
            @Override
            public void documentPrinted(JobLocator aJobLocator) {
                events.add("printed");
            }
        });

        printer.print(new JobLocator(1L, 3L));

        // Waits at most 10 seconds for the receiver, which returns once the printer has closed the
        // connection.
        assertEquals("old raw job", received.get(10, TimeUnit.SECONDS));
        assertEquals("[printed]", events.toString());
    }

    @Test
    public void mailDriverSendsTheMailsTheXmlDescribes() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            File attachment = dataFile("invoice.txt", "invoice 4711");
            // Two MAIL elements: the first carries the attachment file's path, and the second has
            // a CC recipient.
            File xml = dataFile("mails.xml", "<MAILS>"
                    + "<MAIL><FROM>spooler@localhost</FROM><TO>anna@localhost</TO><SUBJECT>Invoice</SUBJECT>"
                    + "<BODY>see attachment</BODY><ATTACHMENT>" + attachment.getPath() + "</ATTACHMENT></MAIL>"
                    + "<MAIL><FROM>spooler@localhost</FROM><TO>bert@localhost</TO><CC>carl@localhost</CC>"
                    + "<SUBJECT>Note</SUBJECT><BODY>hello</BODY></MAIL>"
                    + "</MAILS>");
            RecordingFeedback feedback = new RecordingFeedback();

            // An empty variable map: everything the mails need comes from the XML.
            new MailPrinterDriver(descriptor(smtp.getSmtp().getPort()), new HashMap<String, String>()).print(command(xml), feedback);

            assertEquals("[printed]", feedback.results.toString());
            // The driver's first history message must report the number of mails sent.
            assertTrue(feedback.history.toString(), feedback.history.get(0).contains("sent mails: 2"));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(3, mails.length); // anna, bert and carl
            MimeMessage invoice = smtp.getReceivedMessagesForDomain("anna@localhost")[0];
            assertEquals("Invoice", invoice.getSubject());
            assertTrue(GreenMailUtil.getBody(invoice).contains("invoice 4711"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void mailDriverFailsTheJobWhenNoMailCanBeSent() throws Exception {
        File xml = dataFile("mails.xml", "<MAILS><MAIL><FROM>a@localhost</FROM><TO>b@localhost</TO><SUBJECT>s</SUBJECT><BODY>b</BODY></MAIL></MAILS>");
        RecordingFeedback feedback = new RecordingFeedback();

        // freePort's port has no SMTP server behind it, so the single mail cannot be sent and the
        // job ends as failed.
        new MailPrinterDriver(descriptor(freePort()), new HashMap<String, String>()).print(command(xml), feedback);

        assertEquals("[failed]", feedback.results.toString());
        assertTrue(feedback.history.toString(), feedback.history.get(0).contains("failed mails: 1"));
    }

    private static MailPrinterDriverDescriptor descriptor(int aPort) {
        MailPrinterDriverDescriptor d = new MailPrinterDriverDescriptor();
        d.setSmtpHostName("127.0.0.1");
        d.setSmtpPort(String.valueOf(aPort));
        return d;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed again so the caller can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** records what the driver reports */
    public static class RecordingFeedback implements PrinterDriverFeedbackHandlerInt {
        /**
         * Synchronized lists, so reports from any thread can be appended safely while the test
         * reads them.
         */
        public final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> history = Collections.synchronizedList(new ArrayList<String>());

        public void setJobDataConverting(JobLocator aJobLocator) { }
        public void setJobDataPrinting(JobLocator aJobLocator) { }
        public void setPagePrinted(JobLocator aJobLocator, int aPageNumber) { }
        public void setJobPrinted(JobLocator aJobLocator) { results.add("printed"); }
        public void setJobDelivered(JobLocator aJobLocator) { results.add("delivered"); }
        public void setJobAborted(JobLocator aJobLocator) { results.add("aborted"); }
        public void setJobFailed(JobLocator aJobLocator) { results.add("failed"); }
        public void setJobDeliveryProblem(JobLocator aJobLocator) { results.add("deliveryProblem"); }
        public void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) { history.add(aMessage); }
        public void setPrintedPages(JobLocator aJobLocator, int aPages) { }
        public void setPrintedSheets(JobLocator aJobLocator, int aSheets) { }
        public void setDisplayMessage(String aMessage) { }
    }
}

/*
 * Integration tests that run the IPP driver, the state service, the command-line helpers and the
 * core IPP classes against a real ippeveprinter process. The class starts that process once before
 * all tests and destroys it afterwards. The printer keeps the job data it receives in a spool
 * directory under a temp directory, and for each job it runs a shell script that sleeps when the
 * data contains SLOW, which gives the cancel test time to act. Each test gets its settings from
 * variables(), which also writes a per-printer config file with a short monitoring interval, and
 * collects driver callbacks in RecordingFeedback. Some tests point at a free port with no listener
 * to provoke delivery failures; others build IPP bytes or jobs by hand.
 */
package de.welreren.spooler.ipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.printer2.ipp.IPPPrinterStateServiceImpl;

import de.welreren.spooler.ipp.cli.FilePrintJobCommand;
import de.welreren.spooler.ipp.core.IppAttribute;
import de.welreren.spooler.ipp.core.IppAttributesGroup;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppContext;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppJobEventListener;
import de.welreren.spooler.ipp.core.IppJobStateMonitor;
import de.welreren.spooler.ipp.core.IppResponse;
import de.welreren.spooler.ipp.core.IppStatusCode;
import de.welreren.spooler.ipp.variant.IppPrinterDriverExtendedIppClient;
import de.welreren.spooler.ipp.variant.IppPrinterDriverMultiClient;
import de.welreren.spooler.ipp.variant.IppPrinterDriverSingleClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IPP driver (SpoolerAdapterDriver, as IPPPrinterDriver creates it) against Debian's
 * ippeveprinter (package cups-ipp-utils), started here on a free port of this machine. The
 * printer's print command keeps a job "processing" for a while when its data says SLOW, so that
 * it can be canceled. The driver sends application/octet-stream; ippeveprinter takes that only for
 * data whose type it detects, so the jobs are PDF.
 */
public class IppPrinterTest {

    /**
     * Shared by all tests; stopPrinter checks for null because startPrinter may fail before the
     * process exists.
     */
    private static Process printer;
    /**
     * Temp directory holding the spool, log and config directories, the print script, the data
     * files and the printer log.
     */
    private static File dir;
    private static File spoolDir;
    private static URI printerUri;

    @BeforeClass
    public static void startPrinter() throws Exception {
        // Every later path is under this directory, so tests never touch fixed locations on the
        // machine.
        dir = Files.createTempDirectory("ipp-test").toFile();
        spoolDir = new File(dir, "spool");
        spoolDir.mkdirs();
        new File(dir, "log").mkdirs();
        File command = new File(dir, "print.sh");
        // The script greps its first argument, the job file; a match sleeps 4 seconds so the job
        // stays processing, and exit 0 lets every job complete.
        Files.write(command.toPath(), "#!/bin/sh\nif grep -q SLOW \"$1\"; then sleep 4; fi\nexit 0\n".getBytes(StandardCharsets.US_ASCII));
        command.setExecutable(true);
        int port = freePort();
        // Per ippeveprinter's options: -r off turns off DNS-SD registration, -d sets the spool
        // directory, -k keeps job files there (the first test reads them back), -c runs the script
        // per job, -f lists accepted formats and -m sets the model name that the state-service
        // test looks for. Output and errors both go to the log that the startup failure message
        // reads.
        printer = new ProcessBuilder("ippeveprinter", "-r", "off", "-n", "localhost", "-p", String.valueOf(port),
                "-d", spoolDir.getPath(), "-k", "-c", command.getPath(),
                "-f", "application/octet-stream,application/pdf,text/plain", "-m", "Test Printer", "testprinter")
                .redirectErrorStream(true).redirectOutput(new File(dir, "ippeveprinter.log")).start();
        // /ipp/print is the resource path ippeveprinter serves, and every test that talks to the
        // printer uses this URI.
        printerUri = new URI("ipp://localhost:" + port + "/ipp/print");
        // Waits up to 10 seconds, retrying every 100 ms, until a TCP connect succeeds. It fails
        // early if the process has exited, with the printer log in the exception text.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !printer.isAlive()) {
                    throw new IllegalStateException("ippeveprinter did not start: "
                            + new String(Files.readAllBytes(new File(dir, "ippeveprinter.log").toPath())));
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopPrinter() {
        if (printer != null) {
            printer.destroy();
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket closes on return, so nothing listens
        // there, which the unreachable-printer tests rely on.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** the variables IPPPrinterDriver hands to SpoolerAdapterDriver; configDir holds <printerID>.ipp.cfg */
    private Map<String, String> variables(String aPrinterID, String... aSettings) throws IOException {
        // One shared config directory with a file per printer ID, so tests using different IDs get
        // different settings.
        File configDir = new File(dir, "config");
        configDir.mkdirs();
        // poll the job state every 200 ms instead of 5 s
        Files.write(new File(configDir, aPrinterID + ".ipp.cfg").toPath(),
                ("printerDriver_jobMonitoringSleep = 200\n" + String.join("\n", aSettings)).getBytes(StandardCharsets.ISO_8859_1));
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("printerID", aPrinterID);
        vars.put("configDir", configDir.getPath());
        vars.put("logDir", new File(dir, "log").getPath());
        vars.put("jobname", "test-job");
        return vars;
    }

    /**
     * Writes the content as ASCII, replacing any earlier file of that name.
     */
    private File dataFile(String aName, String aContent) throws IOException {
        File f = new File(dir, aName);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(aContent.getBytes(StandardCharsets.US_ASCII));
        }
        return f;
    }

    @Test
    public void printedJobArrivesAndItsStateIsReadBack() throws Exception {
        SpoolerAdapterDriver driver = new SpoolerAdapterDriver(printerUri, variables("7"));
        RecordingFeedback feedback = new RecordingFeedback();
        FilePrintJobCommand command = new FilePrintJobCommand(dataFile("job1.pdf", "%PDF-1.4\n% hello ipp printer\n"));

        driver.print(command, feedback);

        // "printed" comes only from setJobPrinted; the history checks require state-change
        // messages that mention completion.
        assertEquals("printed", feedback.result);
        assertTrue(feedback.history.toString(), feedback.history.toString().contains("jobStateChanged"));
        assertTrue(feedback.history.toString(), feedback.history.toString().contains("completed"));
        // the data reached the printer's spool directory
        boolean found = false;
        // The spool directory also holds other tests' jobs; only job1's content contains this
        // marker text.
        for (File f : spoolDir.listFiles()) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).contains("hello ipp printer")) {
                found = true;
            }
        }
        assertTrue("job data not in " + spoolDir, found);
    }

    /** the workaround for printers that count impressions wrongly */
    @Test
    public void impressionsAreNotReportedWhenTheSettingIgnoresThem() throws Exception {
        // The setting lands in 12.ipp.cfg; setPrintedPages is the only callback that adds "pages"
        // to the history, so its absence means no impression count was reported.
        SpoolerAdapterDriver driver = new SpoolerAdapterDriver(printerUri, variables("12", "ippJob_ignoreAttributeImpressionsCompleted = true"));
        RecordingFeedback feedback = new RecordingFeedback();
        driver.print(new FilePrintJobCommand(dataFile("job4.pdf", "%PDF-1.4\n% uncounted\n")), feedback);

        assertEquals("printed", feedback.result);
        assertTrue(feedback.history.toString(), !feedback.history.toString().contains("pages"));
    }

    @Test
    public void stoppedJobIsCanceledAtThePrinter() throws Exception {
        final SpoolerAdapterDriver driver = new SpoolerAdapterDriver(printerUri, variables("8"));
        final RecordingFeedback feedback = new RecordingFeedback();
        final FilePrintJobCommand command = new FilePrintJobCommand(dataFile("job2.pdf", "%PDF-1.4\n% SLOW job\n"));
        // Polls the history every 50 ms for up to 15 s until a message mentions "processing", then
        // stops the command; it also stops it on timeout, so print always gets a stop request. The
        // SLOW data keeps the job busy for 4 s, so the stop arrives while the printer still works
        // on it.
        Thread stopper = new Thread() {
            @Override
            public void run() {
                try {
                    // stop once the printer reports the job as processing
                    long end = System.currentTimeMillis() + 15000;
                    while (!feedback.history.toString().contains("processing") && System.currentTimeMillis() < end) {
                        Thread.sleep(50);
                    }
                    command.setStopped(true);
                } catch (InterruptedException e) {
                    // end
                }
            }
        };
        stopper.start();
        driver.print(command, feedback);
        // Joining makes sure the stopper has finished before the assertions read the feedback.
        stopper.join();

        assertTrue(feedback.history.toString(), feedback.history.toString().contains("job canceled"));
        assertEquals("aborted", feedback.result);
    }

    @Test
    public void printerStateIsReadThroughTheStateService() throws Exception {
        IPPPrinterStateServiceImpl service = new IPPPrinterStateServiceImpl();
        // The service is started before use and stopped in finally, so a failed assertion does not
        // leave it running.
        service.start();
        try {
            String[] state = service.getPrinterState(printerUri, variables("9"));
            assertNotNull(state[0]);
            assertTrue(state[0], state[0].startsWith("Status: "));
            assertTrue(state[0], !state[0].startsWith("error"));
            assertTrue(service.getPrinterAttributes(printerUri, variables("9")).contains("Test Printer"));
        } finally {
            service.stop();
        }
    }

    /** IppTool's "queues" and "state" commands (behind its licence check) through the classes they call */
    @Test
    public void queuesAndStateOfTheCommandLineTool() throws Exception {
        // The host, port and path are taken from the printer URI; the returned queue list must
        // include that full URI.
        String[] queues = PrinterStateClient.getQueues(printerUri.getHost(), printerUri.getPort(), printerUri.getPath());
        assertTrue(java.util.Arrays.toString(queues), java.util.Arrays.asList(queues).contains(printerUri.toString()));

        PrinterStateClient client = new PrinterStateClient(printerUri, variables("11"));
        try {
            String[] state = client.getPrinterState();
            // (?s) lets .* span line breaks; the state must be idle or processing, with its number
            // in parentheses.
            assertTrue(state[0], state[0].matches("(?s)Status: (idle|processing) \\(\\d\\).*"));
        } finally {
            client.close();
        }
    }

    /** the request goes out with the name as encoded in the URI; the printer knows no such printer */
    @Test
    public void printerNameWithASpaceReachesThePrinter() throws Exception {
        // A not-found status shows the request was answered by the printer and not lost on a
        // malformed URI.
        IppClient client = SpoolerAdapterDriver.createIppClient(new URI(printerUri + "/Test%20Printer"), variables("13"));
        try {
            assertEquals("client-error-not-found", IppStatusCode.getStatusCodeDescription(client.getPrinterAttributesOperation().getStatusCode()));
        } finally {
            client.close();
        }
    }

    /** a saved Get-Printer-Attributes response whose state message is text-with-language with umlauts */
    @Test
    public void savedResponseWithALocalizedMessageIsRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // IPP header per RFC 8010: version 1.1, status 0 (successful-ok), request-id 1, then the
        // operation-attributes group tag.
        out.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 1, 0x01 });
        // 0x47 is charset and 0x48 naturalLanguage; 0x04 below opens the printer-attributes group.
        writeAttribute(out, 0x47, "attributes-charset", "utf-8".getBytes(StandardCharsets.US_ASCII));
        writeAttribute(out, 0x48, "attributes-natural-language", "de".getBytes(StandardCharsets.US_ASCII));
        out.write(0x04);
        // 0x23 is enum; printer-state 3 means idle.
        writeAttribute(out, 0x23, "printer-state", new byte[] { 0, 0, 0, 3 });
        // The umlaut takes two UTF-8 bytes, so the length written is the byte count, not the
        // character count.
        byte[] message = "Fach 2 leer, Papier nachfüllen".getBytes(StandardCharsets.UTF_8);
        // A textWithLanguage value is a length-prefixed language followed by length-prefixed text;
        // writeAttribute then adds the outer length over both.
        ByteArrayOutputStream withLanguage = new ByteArrayOutputStream();
        writeWithLength(new DataOutputStream(withLanguage), "de".getBytes(StandardCharsets.US_ASCII));
        writeWithLength(new DataOutputStream(withLanguage), message);
        writeAttribute(out, 0x35, "printer-state-message", withLanguage.toByteArray());
        // 0x03 ends the attributes, which is where the response body stops.
        out.write(0x03);
        File saved = new File(dir, "printer-de.bin");
        Files.write(saved.toPath(), bytes.toByteArray());

        IppResponse response = new IppResponse(saved);
        // Passes only if the parser splits textWithLanguage into its parts and decodes the text as
        // UTF-8.
        assertTrue(response.printToString(), response.printToString().contains("Papier nachfüllen"));
    }

    private static void writeAttribute(DataOutputStream out, int aTag, String aName, byte[] aValue) throws IOException {
        out.write(aTag);
        writeWithLength(out, aName.getBytes(StandardCharsets.US_ASCII));
        writeWithLength(out, aValue);
    }

    /** two bytes of length, then the bytes, as IPP encodes names and values */
    private static void writeWithLength(DataOutputStream out, byte[] aBytes) throws IOException {
        // writeShort writes the length big-endian in two bytes, as IPP requires.
        out.writeShort(aBytes.length);
        out.write(aBytes);
    }

    @Test
    public void unreachablePrinterIsADeliveryProblem() throws Exception {
        // The fresh port has no listener, so the connection fails and the driver must report a
        // delivery problem, not a failed job.
        SpoolerAdapterDriver driver = new SpoolerAdapterDriver(new URI("ipp://localhost:" + freePort() + "/ipp/print"), variables("10"));
        RecordingFeedback feedback = new RecordingFeedback();
        driver.print(new FilePrintJobCommand(dataFile("job3.txt", "x")), feedback);
        assertEquals("deliveryProblem", feedback.result);
    }

    /** a job the printer aborts is reported, also while it still shows 'processing-to-stop-point': monitoring ends at that state */
    @Test
    public void abortedJobIsReportedWhileProcessingToStopPoint() throws Exception {
        // The same aborted job is fed to each of the three driver variants.
        for (IppJobEventListener driver : new IppJobEventListener[] { new IppPrinterDriverExtendedIppClient(new URI("ipp://localhost/ipp/print")),
                new IppPrinterDriverMultiClient(), new IppPrinterDriverSingleClient() }) {
            RecordingFeedback feedback = new RecordingFeedback();
            // getDeclaredField does not search superclasses, so each variant must declare this
            // field itself.
            Field handler = driver.getClass().getDeclaredField("printerDriverFeedbackHandler");
            handler.setAccessible(true);
            handler.set(driver, feedback);
            // The reason list holds processing-to-stop-point, yet the job state is aborted, so the
            // expected result is still "aborted".
            driver.jobStateChanged(abortedJob("processing-to-stop-point", "job-canceled-at-device"));
            assertEquals(driver.getClass().getSimpleName(), "aborted", feedback.result);
        }
    }

    /** job 1 in state aborted (8) with the given job-state-reasons */
    private static IppJob abortedJob(String... aReasons) {
        IppContext context = new IppContext(new IppConfig());
        IppAttributesGroup group = new IppAttributesGroup(context, IppAttributesGroup.Tag.JOB);
        // Tags 0x21 integer, 0x23 enum and 0x44 keyword are standard IPP value tags.
        group.add(new IppAttribute(0x21, "job-id", 1));
        group.add(new IppAttribute(0x23, "job-state", 8));
        group.add(new IppAttribute(0x44, "job-state-reasons", Arrays.asList(aReasons)));
        return new IppJob(context, group);
    }

    /** monitoring an unreachable printer ends on interrupt(); waiting for the job then must not hang */
    @Test
    public void waitingForAJobWhoseMonitoringStoppedReturns() throws Exception {
        // With no listener on the port, each poll fails; the 50 ms interval makes several attempts
        // fit into the 200 ms before interrupt.
        final IppJobStateMonitor monitor = new IppJobStateMonitor(new URI("ipp://localhost:" + freePort() + "/ipp/print"), null);
        monitor.setSleepInterval(50);
        monitor.monitor(new IppJob(new IppContext(new IppConfig()), 1), true);
        Thread.sleep(200);
        monitor.interrupt();
        // interrupt and join show the monitor runs as its own thread; join waits until it has
        // really ended.
        monitor.join();
        Thread waiter = new Thread() {
            @Override
            public void run() {
                try {
                    monitor.waitUntilJobIsTerminated();
                } catch (InterruptedException e) {
                    // end
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the wait hangs; join(3000) caps the test at
        // 3 seconds.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(3000);
        assertFalse("waitUntilJobIsTerminated still waiting", waiter.isAlive());
    }

    @Test
    public void statusCodesAreNamedFromTheTable() {
        assertEquals("successful-ok", IppStatusCode.getStatusCodeDescription(0x0000));
        assertEquals("client-error-not-found", IppStatusCode.getStatusCodeDescription(0x0406));
        assertEquals("server-error-busy", IppStatusCode.getStatusCodeDescription(0x0507));
        // Codes not in the table map to this fixed placeholder.
        assertEquals("-unknown-code-", IppStatusCode.getStatusCodeDescription(0x7777));
    }

    /** records what the driver reports */
    static class RecordingFeedback implements PrinterDriverFeedbackHandlerInt {
        /**
         * Driver threads, the stopper thread and the test thread all use the list; the
         * synchronized wrapper also locks in toString, which the assertions call.
         */
        final List<String> history = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so the test thread sees the result set from driver threads.
         */
        volatile String result;

        /**
         * Callbacks that the tests do not check are empty.
         */
        public void setJobDataConverting(JobLocator aJobLocator) { }
        public void setJobDataPrinting(JobLocator aJobLocator) { }
        public void setPagePrinted(JobLocator aJobLocator, int aPageNumber) { }
        public void setJobPrinted(JobLocator aJobLocator) { result = "printed"; }
        public void setJobDelivered(JobLocator aJobLocator) { result = "delivered"; }
        public void setJobAborted(JobLocator aJobLocator) { result = "aborted"; }
        public void setJobFailed(JobLocator aJobLocator) { result = "failed"; }
        public void setJobDeliveryProblem(JobLocator aJobLocator) { result = "deliveryProblem"; }
        public void addJobHistoryMessage(JobLocator aJobLocator, String aMessage) { history.add(aMessage); }
        public void setPrintedPages(JobLocator aJobLocator, int aPages) { history.add("pages " + aPages); }
        public void setPrintedSheets(JobLocator aJobLocator, int aSheets) { }
        public void setDisplayMessage(String aMessage) { }
    }
}

package com.lh.spooler.printer2.aki;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.client;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static com.lh.spooler.printer2.RunningServerPrinters.print;
import static com.lh.spooler.printer2.RunningServerPrinters.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.RunningServerPrinters;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import de.welreren.spooler.eoms.EOMSInvokerStandIn;
import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.aki.AKIPrinterDriverDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AKI printers of the running server (spoolerstart, see RunningServer): a job printed to one is
 * handed to the EOMS printer service, which schedules the EOMS process "aki" on the EOMS invoker
 * named by the printer (here the invoker stand-in on a free local port); the process's program
 * gets the job's data through the process's input, and what the process reports when it ends
 * decides the job's result; a job aborted meanwhile has its process terminated.
 */
public class AKIOnRunningServerTest {

    /**
     * Runs once for the whole class, so all three tests share one running server and its job
     * histories.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        RunningServerPrinters.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        RunningServerPrinters.stop();
    }

    @Test(timeout = 90000)
    public void jobReachesTheEomsProcessAkiWhoseReportDecidesTheResult() throws Exception {
        // the spool directory of the server (config.xml: ../SpoolIn/ of run/bin), where the EOMS
        // side finds the files the process's input names ("spooler:<job home>/<file>")
        final Path spoolIn = server.getHome().resolve("run/SpoolIn");
        // the AKI driver logs in with its fixed credentials (the descriptor has none)
        EOMSInvokerStandIn invoker = new EOMSInvokerStandIn("user", "password", 200);
        // Filled inside the program and read by the test's polling await, so a concurrent map.
        final Map<String, String> received = new ConcurrentHashMap<String, String>();
        final AtomicReference<String> data = new AtomicReference<String>();
        // the program AKI: reads the job's data and reports the spool ID AKI gave it
        invoker.setProgram("aki", aProperties -> {
            try {
                String input = aProperties.get("eoms.process.input").substring(SpoolerResourceLocator.PREFIX.length());
                // ISO-8859-1 maps each byte to one char, so the text compares byte for byte with
                // what was printed.
                data.set(new String(Files.readAllBytes(spoolIn.resolve(input)), StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // A failed read is kept as the data, so the assertion below shows the exception
                // instead of a bare mismatch.
                data.set(e.toString());
            }
            // Comes after data is set: once the await sees received non-empty, data is already
            // there to check.
            received.putAll(aProperties);
            Map<String, String> report = new HashMap<String, String>();
            report.put("aki.submit.nt-spool-id", "4711");
            report.put("eoms.process.runtime-error", "false");
            return report;
        });
        int port = invoker.start();
        try {
            AKIPrinterDriverDescriptor aki = PrinterDriverDescriptorRegistry.createAKIPrinterDriverDescriptor();
            aki.setEomsHost("127.0.0.1");
            aki.setEomsPort(String.valueOf(port));

            print("%!PS printed to AKI", createPrinter("aki-test-printer", aki));

            // Waits until the program has run at all; on failure the server's log tail is the
            // message.
            assertTrue(server.logTail(), await(30000, () -> !received.isEmpty()));
            assertEquals("aki", received.get("eoms.process"));
            assertEquals("printer", received.get("oms.spooler.process-type"));
            assertEquals("%!PS printed to AKI", data.get());

            // the process's end reaches the server (its terminate callback): reported at AKI, no
            // status of its own -> POSSIBLEPRINTED, and the spool ID is the job's
            final JobLocator job = JobLocator.valueOf(received.get("oms.spooler.job"));
            // The history holds the arrow escaped as "-&gt;", so the expected text must carry it
            // that way.
            assertTrue(history(job), await(30000,
                    () -> history(job).contains("oms.spooler.job.status detected: NULL and NT-SPOOL-ID 4711 -&gt; POSSIBLEPRINTED")));
        }
        finally {
            invoker.stop();
        }
    }

    /**
     * A process "aki" that ends without reporting eoms.process.runtime-error: its end still
     * decides the job's result.
     */
    @Test(timeout = 90000)
    public void processWithoutRuntimeErrorReportStillEndsTheJob() throws Exception {
        // The third argument is how long a process runs, as in the abort test; 200 ms lets it end
        // on its own.
        EOMSInvokerStandIn invoker = new EOMSInvokerStandIn("user", "password", 200);
        final Map<String, String> received = new ConcurrentHashMap<String, String>();
        invoker.setProgram("aki", aProperties -> {
            received.putAll(aProperties);
            // Spool ID 4712, not 4711: the server and its histories are shared, so this match
            // cannot come from the first test's job.
            return Collections.singletonMap("aki.submit.nt-spool-id", "4712");
        });
        int port = invoker.start();
        try {
            AKIPrinterDriverDescriptor aki = PrinterDriverDescriptorRegistry.createAKIPrinterDriverDescriptor();
            aki.setEomsHost("127.0.0.1");
            aki.setEomsPort(String.valueOf(port));

            print("%!PS no runtime-error reported", createPrinter("aki-test-no-error-flag", aki));

            assertTrue(server.logTail(), await(30000, () -> !received.isEmpty()));
            final JobLocator job = JobLocator.valueOf(received.get("oms.spooler.job"));
            assertTrue(history(job), await(30000,
                    () -> history(job).contains("oms.spooler.job.status detected: NULL and NT-SPOOL-ID 4712 -&gt; POSSIBLEPRINTED")));
        }
        finally {
            invoker.stop();
        }
    }

    /**
     * A job aborted while its process "aki" runs: the server terminates the process at the EOMS
     * invoker with its reason.
     */
    @Test(timeout = 90000)
    public void abortedJobTerminatesItsEomsProcess() throws Exception {
        // a process that runs for a minute unless terminated
        EOMSInvokerStandIn invoker = new EOMSInvokerStandIn("user", "password", 60000);
        int port = invoker.start();
        try {
            AKIPrinterDriverDescriptor aki = PrinterDriverDescriptorRegistry.createAKIPrinterDriverDescriptor();
            aki.setEomsHost("127.0.0.1");
            aki.setEomsPort(String.valueOf(port));

            final JobLocator job = print("%!PS aborted at AKI", createPrinter("aki-test-abort", aki));

            // the stand-in numbers its processes from 1001
            assertTrue(history(job), await(30000, () -> invoker.getStored(1001) != null && "activated".equals(invoker.getStored(1001).status)));
            // Sent only once process 1001 is activated; an earlier abort would find no process to
            // terminate.
            client.send(new AbortJobs_CMD(new ArrayList<JobLocator>(Collections.singletonList(job))));

            assertTrue(history(job), await(30000, () -> "terminated".equals(invoker.getStored(1001).status)));
            assertEquals("143", invoker.getStored(1001).properties.get("eoms.process.return-code"));
            assertEquals("eoms.printer process killed by oms.spooler", invoker.getStored(1001).properties.get("eoms.process.message"));
            // The termination reason also has to reach the job's history.
            assertTrue(history(job), await(10000, () -> history(job).contains("eoms.printer process killed by oms.spooler")));
        }
        finally {
            invoker.stop();
        }
    }
}

package com.lh.spooler.printer2.management;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.client;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.findPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static com.lh.spooler.printer2.RunningServerPrinters.message;
import static com.lh.spooler.printer2.RunningServerPrinters.server;
import static com.lh.spooler.printer2.RunningServerPrinters.webSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.RunningServerPrinters;

import de.welreren.spooler.http.servlet.websocket.WebSocketTestClient;
import de.welreren.spooler.job.command.RepeatJobs_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Management printers of the running server (spoolerstart, see RunningServer) have no device: a
 * task item that imports the SAP printer of a job (HOSTPRINTER "name#device") makes one, paused,
 * for a device it cannot address; the job waits in its queue (the printer manager hands out no job
 * of a management printer, the print process never prints to one) until the printer is redirected
 * to a real printer and resumed, which then gets the job.
 */
public class ManagementOnRunningServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServerPrinters.start();
        // a task whose task item imports and uses the SAP printer of a job
        try (WebSocketTestClient ws = webSocket()) {
            // The printer name comes dynamically from JOBPRINTER, and importAndUseSAPPrinter makes
            // the task item import the job's SAP printer.
            JsonObject task = JsonParser.parseString("{\"name\":\"sap-printer-task\",\"isActive\":true,\"filter\":{\"AND\":[]},"
                    + "\"taskItems\":[{\"name\":\"to-sap-printer\",\"accounting\":{\"isActive\":false,\"file\":\"\",\"header\":\"\",\"values\":\"\"},"
                    + "\"sendTo\":\"printer\",\"printer\":{\"dynamicPrinterName\":\"JOBPRINTER\",\"isDynamic\":true},"
                    + "\"importAndUseSAPPrinter\":true}]}").getAsJsonObject();
            JsonObject created = ws.call(message("createTask", "task", task));
            // The server's whole answer is the failure message, so a refused task shows why.
            assertEquals(created.toString(), "created", created.get("action").getAsString());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        RunningServerPrinters.stop();
    }

    @Test(timeout = 90000)
    public void jobWaitsAtTheManagementPrinterOfItsSapPrinterUntilItIsRedirected() throws Exception {
        final Path outFile = server.getHome().resolve("management-target.prn");
        FilePrinterDriverDescriptor file = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
        file.setOutputFileName(outFile.toString());
        PrinterDescriptor target = createPrinter("management-test-target", file);

        // a job of SAP printer LOCL, whose device ("LOCAL") is neither LPR nor RAW, through that
        // task (INPUTTASK) and not fixed to a printer
        String uploaded = server.uploadJob("sap.prn", "%!PS held by the management printer", new HashMap<String, String>());
        // This strips one character from each end and splits on ':'. For example, "[5:7]" gives
        // ids 5 and 7.
        String[] ids = uploaded.substring(1, uploaded.length() - 1).split(":");
        final JobLocator job = new JobLocator(Long.valueOf(ids[0]), Long.valueOf(ids[0]));
        RepeatJobs_CMD repeat = new RepeatJobs_CMD(new ArrayList<JobLocator>(Collections.singletonList(
                new JobLocator(Long.valueOf(ids[0]), Long.valueOf(ids[1])))), target.getName(), false, -1, -1);
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("INPUTTASK", "sap-printer-task");
        // HOSTPRINTER is "name#device". LOCL becomes the printer name and LOCAL is the device that
        // the task item cannot address, so a paused management printer is made.
        vars.put("HOSTPRINTER", "LOCL#LOCAL");
        // The management printer takes this value as its description, which the assertion further
        // down checks.
        vars.put("SAPPRINTER", "SAP printer LOCL");
        repeat.setVariables(vars);
        client.send(repeat);

        final AtomicReference<PrinterDescriptor> management = new AtomicReference<PrinterDescriptor>();
        // While findPrinter returns null, compareAndSet stores null and the condition stays false,
        // so polling goes on. The first printer found is kept in the reference for the assertions
        // below.
        assertTrue(history(job) + server.logTail(), await(30000, () -> management.compareAndSet(null, findPrinter("LOCL")) && management.get() != null));
        assertTrue(management.get().getDriverDescriptor() instanceof ManagementPrinterDriverDescriptor);
        assertTrue(management.get().isPaused());
        assertEquals("SAP printer LOCL", management.get().getDescription());
        // "transfered" is spelled as in the job history text; the check needs the exact string.
        assertTrue(history(job), await(30000, () -> history(job).contains("transfered to the printer-queue: LOCL")));
        // it waits there, not printed
        assertFalse(history(job), await(3000, () -> history(job).contains("START")));
        // The held job has produced no output at the target.
        assertFalse(Files.exists(outFile));

        client.send(new RedirectPrinter_CMD(management.get().getPrinterLocator(), target.getPrinterLocator()));
        client.send(new SetPrinterRedirected_CMD(management.get().getPrinterLocator(), true));
        // The resume is sent last, so the printer is unpaused only after the redirect target and
        // the redirect flag were sent.
        client.send(new SetPrinterPaused_CMD(management.get().getPrinterLocator(), false));

        // The condition waits for content, not just for the file, since the file may exist before
        // anything is written to it.
        assertTrue(history(job), await(30000, () -> Files.exists(outFile) && Files.size(outFile) > 0));
        // ISO-8859-1 maps each byte to one char, so this compares the output byte for byte.
        assertEquals("%!PS held by the management printer", new String(Files.readAllBytes(outFile), StandardCharsets.ISO_8859_1));
        assertTrue(history(job), history(job).contains("transfered to the printer-queue: management-test-target"));
    }
}

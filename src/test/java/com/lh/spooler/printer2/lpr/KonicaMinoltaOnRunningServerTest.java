package com.lh.spooler.printer2.lpr;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static com.lh.spooler.printer2.RunningServerPrinters.message;
import static com.lh.spooler.printer2.RunningServerPrinters.print;
import static com.lh.spooler.printer2.RunningServerPrinters.webSocket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lh.printerstatus.SnmpPrinterStandIn;
import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.LpdReceiver;
import com.lh.spooler.printer2.RunningServerPrinters;
import com.lh.spooler.session.JavaClient;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.http.servlet.websocket.WebSocketTestClient;
import de.welreren.spooler.job.command.GetJobsProperty_CMD;
import de.welreren.spooler.job.command.SetJobProperty_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Konica Minolta printers of the running server (spoolerstart, see RunningServer, with
 * spooler.snmp.mode=on): a job printed to one goes by LPR to a small LPD receiver on a free port,
 * and the driver follows it in the printer's job MIB over SNMP (UDP 127.0.0.1:161, a stand-in
 * agent that takes the job under the PJL job name the data carries); the printer's status, as a
 * client asks it over the web-socket API (updatePrinterStatus), is read from the same agent.
 */
public class KonicaMinoltaOnRunningServerTest {

    /** the Konica Minolta job MIB the driver asks (MIBUtil) */
    private static final String KM = "1.3.6.1.4.1.18334.1.1.4.1.";
    /**
     * Scalar OID: index of the printer's active job, 0 for none.
     */
    private static final String ACTIVE_JOB_INDEX = KM + "2.1.1.3.1";
    /**
     * Column OIDs ending in "." take the job index appended, e.g. JOB_STATUS + "7".
     */
    private static final String JOB_STATUS = KM + "3.1.1.4.1.";
    private static final String JOB_NAME = KM + "3.1.1.12.1.";
    private static final String PRINTED_PAGES = KM + "3.1.1.26.1.";
    private static final String PRINTED_SHEETS = KM + "3.1.1.27.1.";

    private static JavaClient client;
    private static ExecutorService executor;
    private static SnmpPrinterStandIn agent;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the LPD receivers, each blocking on its socket while the test prints.
        executor = Executors.newCachedThreadPool();
        // the printer's SNMP agent: idle (no active job), with the printer MIB of its status
        Map<String, Object> mib = new HashMap<String, Object>();
        mib.put("1.3.6.1.2.1.1.1.0", "Stand-in bizhub SNMP agent");
        mib.put("1.3.6.1.2.1.2.2.1.7.1", 1);                       // ifAdminStatus up
        mib.put("1.3.6.1.2.1.25.3.2.1.3.1", "Stand-in bizhub");    // hrDeviceDescr
        mib.put("1.3.6.1.2.1.25.3.2.1.5.1", 2);                    // hrDeviceStatus running
        mib.put("1.3.6.1.2.1.25.3.5.1.1.1", 3);                    // hrPrinterStatus idle
        mib.put("1.3.6.1.2.1.43.16.5.1.2.1.1", "READY TO PRINT");  // console display
        mib.put("1.3.6.1.2.1.43.18.1.1.8.1.1", "Paper low");       // alert description
        mib.put("1.3.6.1.2.1.43.99.0", 0);
        // No active job: the driver finds nothing until a test puts a row in.
        mib.put(ACTIVE_JOB_INDEX, 0);
        // Set up before the server starts, so the agent already answers.
        agent = new SnmpPrinterStandIn(161, mib);
        agent.start();

        // Must be set before start for the server to come up with SNMP on.
        RunningServer.EXTRA_PROPERTIES.setProperty("spooler.snmp.mode", "on");
        RunningServerPrinters.start();
        client = RunningServerPrinters.client;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // shutdownNow interrupts a receiver still waiting on its socket.
        executor.shutdownNow();
        RunningServerPrinters.stop();
        // Null if startServer failed before the agent was made.
        if (agent != null) {
            agent.close();
        }
    }

    /** the variables of the job (GetJobsProperty_CMD) */
    private static Map<?, ?> variables(JobLocator aJob) throws Exception {
        client.send(new GetJobsProperty_CMD(Collections.singletonList(aJob), false, "km-test"));
        Map<?, ?> variables = client.receive(SetJobProperty_CMD.class).getJobProperty().getVariables();
        // A job without variables gives an empty map, so get below returns null instead of
        // throwing.
        return variables == null ? Collections.emptyMap() : variables;
    }

    /**
     * The job goes by LPR with PJL job start and end around its data; once the printer's MIB
     * shows that job (by its PJL name) completed, the driver reports it printed, with the pages
     * the MIB counted.
     */
    @Test(timeout = 90000)
    public void jobPrintedToTheKonicaMinoltaPrinterIsFollowedInItsMib() throws Exception {
        final ServerSocket lpd = new ServerSocket(0);
        // accept gives up after 30 s, so a job that never comes ends the receiver before the 40 s
        // get below.
        lpd.setSoTimeout(30000);
        // Submitted before printing so the receiver is already accepting when the LPR connection
        // comes.
        Future<List<String>> received = executor.submit(() -> LpdReceiver.receive(lpd));
        try {
            KonicaMinoltaPrinterDriverDescriptor km = PrinterDriverDescriptorRegistry.createKonicaMinoltaDriverDescriptor();
            km.setHostName("127.0.0.1");
            km.setPort(String.valueOf(lpd.getLocalPort()));
            km.setQueue("KMQ");

            final JobLocator job = print("%!PS printed to Konica Minolta", createPrinter("km-test-printer", km));

            List<String> got = received.get(40, TimeUnit.SECONDS);
            // The first part received is the queue the descriptor names.
            assertEquals("queue:KMQ", got.get(0));
            String data = null;
            // Takes the last data part received.
            for (String part : got) {
                if (part.startsWith("data:")) {
                    data = part;
                }
            }
            assertNotNull(got.toString(), data);
            assertTrue(data, data.contains("%!PS printed to Konica Minolta"));
            // The PJL job name the driver put into the data; the job end must carry the same name.
            Matcher name = Pattern.compile("@PJL JOB NAME=\"([^\"]*)\"").matcher(data);
            assertTrue(data, name.find());
            assertTrue(data, data.contains("@PJL EOJ NAME=\"" + name.group(1) + "\""));

            // the printer takes the job: its MIB shows it as the active job, completed
            agent.put(JOB_NAME + "7", name.group(1));
            agent.put(JOB_STATUS + "7", 30);
            agent.put(PRINTED_PAGES + "7", 3);
            agent.put(PRINTED_SHEETS + "7", 2);
            // Set last, so when the driver sees index 7 the row's name, status and counts are
            // already there.
            agent.put(ACTIVE_JOB_INDEX, 7);

            assertTrue(history(job), await(30000, () -> history(job).contains("job printed")));
            // the printed copy (the job of the info-job whose history says so) has the MIB's counts
            Matcher copy = Pattern.compile("--- job: (\\d+) ---((?!--- job:).)*job printed").matcher(history(job));
            assertTrue(history(job), copy.find());
            // The printed copy belongs to the uploaded job's info-job and has the job ID the
            // history names.
            final JobLocator printed = new JobLocator(job.getInfoJobID(), Long.valueOf(copy.group(1)));
            // Polled: the counts may be set after the history line appears.
            assertTrue(RunningServerPrinters.server.logTail(), await(20000, () -> "3".equals(variables(printed).get("PRINTEDPAGES"))));
            // PRINTEDSHEETS comes from the MIB's sheet count (2) as PRINTEDPAGES from its page
            // count (3).
            assertEquals("2", variables(printed).get("PRINTEDSHEETS"));
        } finally {
            lpd.close();
        }
    }

    /**
     * With the timeout on, a job the printer's MIB does not show is no longer waited for once the
     * timeout is up: it is reported delivered, not printed.
     */
    @Test(timeout = 90000)
    public void jobTheMibDoesNotShowIsDeliveredAfterTheTimeout() throws Exception {
        final ServerSocket lpd = new ServerSocket(0);
        lpd.setSoTimeout(30000);
        Future<List<String>> received = executor.submit(() -> LpdReceiver.receive(lpd));
        try {
            KonicaMinoltaPrinterDriverDescriptor km = PrinterDriverDescriptorRegistry.createKonicaMinoltaDriverDescriptor();
            km.setHostName("127.0.0.1");
            km.setPort(String.valueOf(lpd.getLocalPort()));
            // The timeout is on and set to 3000, so the driver stops waiting for the MIB within
            // the test's await.
            km.setTimeoutEnabled(true);
            km.setTimeout("3000");

            // The agent is shared with the other tests; this job's PJL name is never put into it.
            final JobLocator job = print("%!PS not shown in the MIB", createPrinter("km-test-timeout", km));

            // The data must reach the LPD receiver before the history is checked.
            assertTrue(received.get(40, TimeUnit.SECONDS).toString().contains("%!PS not shown in the MIB"));
            assertTrue(history(job), await(30000, () -> history(job).contains("job delivered")));
            // Delivered must not turn into printed.
            assertTrue(history(job), !history(job).contains("job printed"));
        } finally {
            lpd.close();
        }
    }

    /** the status of a Konica Minolta printer as a client asks it, read from its SNMP agent */
    @Test(timeout = 60000)
    public void statusOfTheKonicaMinoltaPrinterIsReadFromItsSnmpAgent() throws Exception {
        KonicaMinoltaPrinterDriverDescriptor km = PrinterDriverDescriptorRegistry.createKonicaMinoltaDriverDescriptor();
        km.setHostName("127.0.0.1");
        // No port or queue: this printer is only asked for its status.
        PrinterDescriptor created = createPrinter("km-test-status", km);

        try (WebSocketTestClient ws = webSocket()) {
            // The printer is named by its printer ID.
            JsonObject answer = ws.call(message("updatePrinterStatus", "printerLocator",
                    new JsonPrimitive(created.getPrinterLocator().getPrinterID())));
            assertEquals(answer.toString(), "updatePrinterStatus", answer.get("type").getAsString());
            JsonObject status = answer.getAsJsonObject("status");
            assertNotNull(answer.toString(), status);
            // The status ends with the agent's console display text.
            assertTrue(answer.toString(), status.get("status").getAsString().endsWith("READY TO PRINT"));
            // The notice is the agent's alert description.
            assertEquals(answer.toString(), "Paper low", status.get("notice").getAsString());
            // The device description is the agent's hrDeviceDescr.
            assertEquals(answer.toString(), "Stand-in bizhub", status.get("deviceDescription").getAsString());
        }
    }
}

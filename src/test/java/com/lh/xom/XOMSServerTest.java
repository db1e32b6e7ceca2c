package com.lh.xom;

import static com.lh.xom.XOMSTestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.xom.client.XOMSClientCommand;
import com.lh.xom.client.XOMSClientException;
import com.sap.conn.jco.JCoFunction;

import de.welreren.spooler.http.RunningServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XOM server on free ports of this machine and each client command sent to it (XOMSClient,
 * XOMSClientStarter, LegacyXOMSClient): start (SAP logon at the stand-in), submit with its file,
 * polling, query, cancel and jobquery, each answered with the job's state.
 */
public class XOMSServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try {
            stop();
        } finally {
            cleanup();
        }
    }

    @Test
    public void submittedJobGoesToSpoolerWithItsFile() throws Exception {
        int lfn = submit("4711", "RMG1", "lp1", "hello sap");

        String[] job = awaitTransfer(lfn);
        assertEquals("4711", job[2]);
        assertEquals("lp1", job[4]);
        // the file came in on the next port
        assertEquals("hello sap", new String(Files.readAllBytes(new File(job[6]).toPath()), "ISO-8859-1"));
        awaitJobquery(lfn, "2 4 1 2 0 0 0 JobTransfer\\ to\\ MainSpoolerQueue");
    }

    /**
     * The XOM server of the running server (see XOMSTestServer.main): the job the spooler printed
     * is answered as printed to -jobquery and reported to SAP, the one deleted in the spooler is
     * reported to SAP as deleted.
     */
    @Test(timeout = 180000)
    public void spoolerReportsPrintedAndDeletedJobsToSap() throws Exception {
        Path home = tmp.getRoot().toPath();
        Path config = home.resolve("config");
        RunningServer.copyTree(RunningServer.findConfigDir(), config);
        int commandPort = configure(config.toFile());
        // the standard task sends each job to its job printer
        Files.write(config.resolve("tasks.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tasks><programs/><Task><TaskName>PRINT</TaskName>"
            + "<Task_activ>true</Task_activ><Recognition><OperationList><Operator>AND</Operator></OperationList></Recognition>"
            + "<TaskItem><TaskItemName>TO-PRINTER</TaskItemName><Give_On_Typ>1</Give_On_Typ><DynamicPrinterON>true</DynamicPrinterON>"
            + "<DynamicPrinterName>@JOBPRINTER.</DynamicPrinterName>"
            + "<ReturnFile><ReturnFileName>PRINTER-INPUT</ReturnFileName></ReturnFile></TaskItem></Task><StandardTask>PRINT</StandardTask><InputTasks/></tasks>")
            .getBytes("UTF-8"));
        Properties settings = new Properties();
        settings.setProperty("spooler.apollo.enabled", "false");
        // room for the command threads of the XOM server (see XOMSTestServer.start)
        settings.setProperty("spooler.xoms.thread-pool.min", "20");
        File result = home.resolve("result.txt").toFile();
        Process process = RunningServer.startMain(home, settings, XOMSTestServer.class, result.getAbsolutePath(),
            home.resolve("sap-system.properties").toString(), String.valueOf(commandPort));
        if (!process.waitFor(170, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        String lines = result.exists() ? new String(Files.readAllBytes(result.toPath()), "UTF-8") : "";
        String message = lines + "\n" + RunningServer.tail(home.resolve("server.log").toFile());

        assertTrue(message, lines.contains("JOBQUERY 2.00 4 4 1 1 0 0 0 Print\\ successful\\ (ID\\ "));
        assertTrue(message, lines.contains("PRINTED 4 4 1 1 Print successful (ID "));
        assertTrue(message, lines.contains("DELETED 6 4 1 2 wurde auf Benutzerwunsch gelöscht"));
    }

    /** A queue state (Q) sets the queue, printing, alarm and printing-now flags of its device in that order. */
    @Test
    public void queueStateSetsEachFlagOfItsDevice() throws Exception {
        new JobState("Qqs1\nt\nf\nf\nt\n").run();
        assertEquals("X..X", flagsOf("qs1"));
    }

    /** A device state (D) clears the printing-now flag of a device with no pool job pending. */
    @Test
    public void deviceStateWithoutPendingJobsClearsPrintingNow() throws Exception {
        new JobState("Qqs2\nt\nt\nf\nt\n").run();
        new JobState("Dqs2\nready\nf\nf\nf\n").run();
        assertEquals("XX..", flagsOf("qs2"));
    }

    /** the queue, printing, alarm and printing-now flags of the device of the host printer, null without one */
    private static String flagsOf(String aHostPrinter) {
        for (XOMSDevice device : XOMSCom.getDeviceDAO().getDevices()) {
            if (aHostPrinter.equals(device.getHostPrinter())) {
                return device.getQueueFlag() + device.getPrintingFlag() + device.getAlarmFlag() + device.getPrintingNowFlag();
            }
        }
        return null;
    }

    @Test
    public void submitWithoutAllParametersIsRejected() throws Exception {
        File data = new File(dir, "job4730.prn");
        Files.write(data.toPath(), "incomplete".getBytes("ISO-8859-1"));
        try {
            client(XOMSClientCommand.SUBMIT, "4730", "RMG1", "lp1", data.getAbsolutePath());
            fail("submit without callback target and printer name taken");
        } catch (XOMSClientException e) {
            // lfn -1: no job
            assertEquals("2.00 1 1 - XOMTEST:\\ missing\\ Parameter", e.getMessage());
        }
        assertTrue(data.isFile());
    }

    @Test
    public void jobqueryAndCancelAnswerForJobsTheServerDoesNotHold() throws Exception {
        assertEquals("2.00 8 4 1 2 0 0 0 Job\\ unknown,\\ bad\\ JobID:\\ xomtest:x1", client(XOMSClientCommand.JOBQUERY, "xomtest:x1").trim());
        assertEquals("2.00 7 4 1 4 0 0 0 Job\\ not\\ found:\\ xomtest:99999", client(XOMSClientCommand.JOBQUERY, "xomtest:99999").trim());
        assertEquals("2.00 4 4 1 1 DeleteRequest\\ fails,\\ Job\\ not\\ known", client(XOMSClientCommand.CANCEL, "xomtest:99999").trim());
        // a number the server gave out before: the job may have been printed and forgotten
        assertEquals("2.00 4 4 1 1 DeleteRequest\\ fails,\\ Job\\ may\\ be\\ already\\ printed", client(XOMSClientCommand.CANCEL, "xomtest:0").trim());
    }

    @Test
    public void pollingListsTheJobsOfThePrinter() throws Exception {
        int lfn = submit("4712", "RMG2", "lp2", "polled");
        awaitTransfer(lfn);
        awaitJobquery(lfn, "2 4 1 2 ");

        String answer = client(XOMSClientCommand.POLLING, "RMG2", "lp2");
        String[] lines = answer.split("\n");
        // the printer line (one job), then <spool id> <state> <class> <area> <result> <count> <text>
        assertTrue(answer, lines[0].startsWith("2.00 XX.X000001\\ "));
        assertEquals("4712 2 4 1 2 1 JobTransfer\\ to\\ MainSpoolerQueue", lines[1].trim());
    }

    @Test
    public void cancelMarksTheJobForDeleteAndTheSpoolerRemovesIt() throws Exception {
        int lfn = submit("4713", "RMG3", "lp3", "cancelled");
        awaitTransfer(lfn);
        awaitJobquery(lfn, "2 4 1 2 ");

        String answer = clientStarter("-timeout=5000", "-targets127.0.0.1", "-port" + port, "-cancel", "xomtest:" + lfn);
        assertTrue(answer, answer.startsWith("2.00 2 4 1 2 Job\\ marked\\ for\\ delete"));
        awaitJobquery(lfn, "6 4 1 2 0 0 0 Job\\ deleted\\ by\\ SAP\\ request");
        assertTrue(deletes.toString(), deletes.contains(lfn));
        // the deleted job is done (printed): a second cancel is refused
        assertTrue(client(XOMSClientCommand.CANCEL, "xomtest:" + lfn).startsWith("2.00 4 4 1 1 Job\\ already\\ printed"));
    }

    @Test
    public void queryListsTheJobsOfThePrinter() throws Exception {
        // the file goes compressed (-zip)
        int lfn = submit("4715", "RMG4", "lp4", "queried", "-zip");
        String[] job = awaitTransfer(lfn);
        assertEquals("queried", new String(Files.readAllBytes(new File(job[6]).toPath()), "ISO-8859-1"));
        awaitJobquery(lfn, "2 4 1 2 ");

        String answer = client(XOMSClientCommand.QUERY, "lp4");
        String[] lines = answer.split("\n");
        assertTrue(answer, lines[0].startsWith("2.00 XX.X000001\\ "));
        // <spool id> <state> <class> <area> <result> <pos> <group> <job id> <size> 5 <> <> <text>
        assertEquals("4715 2 4 1 2 1 RMG4 xomtest:" + lfn + " 7 5 <> <> JobTransfer\\ to\\ MainSpoolerQueue", lines[1].trim());
    }

    @Test
    public void startLogsOnToSapWhichThenGetsTheJobStates() throws Exception {
        String answer = startBySap();
        assertTrue(answer, answer.startsWith("0 XOMTEST\\ on\\ "));
        JCoFunction logon = awaitCall("SXMI_LOGON", 0);
        assertEquals("XOM", logon.getImportParameterList().getString("INTERFACE"));
        // the connection is kept in sap_server.cfg, from which the next start logs on again
        assertEquals("SAPHOST\n_N00\r_M100\r", XOMSConnectionStorage.getSapConnections());

        // a job of the group SAP configured, reported back to SAP
        int lfn = submitTo("SAPHOST_ABC_00", "4720", "XABCPRINT", "lp5", "callback");
        awaitTransfer(lfn);
        // SAP hears of the job's states by callback of its reply group
        assertEquals("2 4 1 2 JobTransfer to MainSpoolerQueue", awaitJobEvent("XABCPRINT", "4720", "JobTransfer"));
    }

    @Test
    public void legacyClientSubmitsAndQueriesTheJob() throws Exception {
        File data = new File(dir, "job4716.prn");
        Files.write(data.toPath(), "legacy".getBytes("ISO-8859-1"));
        String answer = legacyClient("-submit", "4716", "RMG1", "lp1", data.getAbsolutePath(), "-", "lp1-name");
        assertTrue(answer, answer.startsWith("2.00 4 1 xomtest:"));
        int lfn = Integer.parseInt(answer.substring(answer.indexOf("xomtest:") + 8).split(" ")[0]);
        String[] job = awaitTransfer(lfn);
        assertEquals("legacy", new String(Files.readAllBytes(new File(job[6]).toPath()), "ISO-8859-1"));
        awaitJobquery(lfn, "2 4 1 2 ");

        answer = legacyClient("-jobquery", "xomtest:" + lfn);
        assertTrue(answer, answer.contains("2.00 2 4 1 2 0 0 0 JobTransfer\\ to\\ MainSpoolerQueue"));
    }
}

package com.lh.spooler.printer2.ipds;

import static com.lh.spooler.printer2.RunningServerPrinters.await;
import static com.lh.spooler.printer2.RunningServerPrinters.createPrinter;
import static com.lh.spooler.printer2.RunningServerPrinters.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.RunningServerPrinters;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.ipds.IPDSPrinterDriverDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IPDS printers of the running server (spoolerstart, see RunningServer): created by a Java client
 * (port 7033) with a shell script as their outside program (the device host: it gets the job's
 * data file as its argument and runs in the descriptor's work directory); a job uploaded over HTTP
 * and printed to them (RepeatJobs_CMD, through a task that sends each job to its job printer)
 * reaches the program, and the program's exit state is the job's result in its history. What the
 * program writes on stdout and stderr the driver only logs (debug); a page event on stderr
 * ("PAGE: n") goes to the print process's setPagePrinted, which does nothing with it. The driver
 * reads nothing from the config dir: program and work directory are the descriptor's.
 */
public class IPDSOnRunningServerTest {

    /**
     * the outside program: keeps the job's data and its work directory, answers on stdout and
     * with a page event on stderr, fails (exit 3) a job whose data says FAIL and keeps the first
     * line of its standard input for a job whose data says WAIT
     */
    private static final String PROGRAM = "#!/bin/sh\n"
            + "cat \"$1\" >> received.prn\n"
            + "pwd > cwd.txt\n"
            + "echo \"converted $1\"\n"
            + "echo \"PAGE: 1\" >&2\n"
            + "if grep -q FAIL \"$1\"; then exit 3; fi\n"
            + "if grep -q WAIT \"$1\"; then timeout 20 head -n 1 > stdin.txt; fi\n"
            + "exit 0\n";

    /**
     * Shared by all tests of the class: received.prn there is appended to, never cleared.
     */
    private static File workDir;
    private static PrinterDescriptor printer;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningServerPrinters.start();
        RunningServer server = RunningServerPrinters.server;

        // the IPDS printer: its program and work directory outside the server's config dir
        workDir = Files.createDirectories(server.getHome().resolve("ipds-work")).toFile();
        // Kept outside the config dir: the driver takes program and work directory from the
        // descriptor only.
        File program = new File(server.getHome().toFile(), "ipds-program.sh");
        Files.write(program.toPath(), PROGRAM.getBytes(StandardCharsets.US_ASCII));
        // Needed so the driver can start the script directly through its "#!/bin/sh" line.
        program.setExecutable(true);
        IPDSPrinterDriverDescriptor ipds = PrinterDriverDescriptorRegistry.createIPDSPrinterDriverDescriptor();
        ipds.setProgramName(program.getPath());
        ipds.setWorkDirectory(workDir.getPath());
        printer = createPrinter("ipds-test-printer", ipds);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        RunningServerPrinters.stop();
    }

    /** uploads a job and prints it to the IPDS printer; the locator of its info-job */
    private static JobLocator print(String aData) throws Exception {
        return RunningServerPrinters.print(aData, printer);
    }

    /**
     * Every job's data is appended to received.prn, so the tests check only for text unique to
     * their own job.
     */
    private static String received() throws Exception {
        Path file = workDir.toPath().resolve("received.prn");
        // Empty until the program has run once.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1) : "";
    }

    @Test(timeout = 60000)
    public void jobReachesTheProgramWhichPrintsIt() throws Exception {
        final JobLocator job = print("AFP data printed by the IPDS program\n");

        assertTrue(RunningServerPrinters.server.logTail(), await(30000, () -> received().contains("AFP data printed by the IPDS program")));
        // The program wrote its working directory to cwd.txt; compared canonically.
        assertEquals(workDir.getCanonicalPath(), new String(Files.readAllBytes(workDir.toPath().resolve("cwd.txt")), StandardCharsets.UTF_8).trim());
        assertTrue(history(job), await(20000, () -> history(job).contains("job converted and printed")));
    }

    @Test(timeout = 60000)
    public void jobFailsWhenTheProgramFails() throws Exception {
        final JobLocator job = print("FAIL: AFP data the IPDS program refuses\n");

        assertTrue(RunningServerPrinters.server.logTail(), await(30000, () -> received().contains("the IPDS program refuses")));
        assertTrue(history(job), await(20000, () -> history(job).contains("job converter failed - return-state: 3")));
    }

    /**
     * A job aborted while its program runs stops the print command: the driver writes "pause" to
     * the program's standard input (it does not end the program; the exit state stays the result).
     */
    @Test(timeout = 60000)
    public void abortedJobPausesTheProgram() throws Exception {
        final JobLocator job = print("WAIT: AFP data of a job aborted while the IPDS program runs\n");
        // Waits until the program has the data, so the abort finds it running and waiting on its
        // input.
        assertTrue(RunningServerPrinters.server.logTail(), await(30000, () -> received().contains("aborted while the IPDS program runs")));

        RunningServerPrinters.client.send(new AbortJobs_CMD(new ArrayList<JobLocator>(Collections.singletonList(job))));

        final Path stdin = workDir.toPath().resolve("stdin.txt");
        // The redirect creates stdin.txt empty before head reads, so only a non-empty file shows
        // the line arrived.
        assertTrue(history(job), await(30000, () -> Files.exists(stdin) && Files.size(stdin) > 0));
        // The driver ends "pause" with CRLF.
        assertEquals("pause\r\n", new String(Files.readAllBytes(stdin), StandardCharsets.US_ASCII));
    }
}

/*
 * Checks that a job whose setup throws ends as a start failure and does not rerun the command of
 * the job before it. Both jobs go to one ProgramDaemon; each execute returns the job number, and
 * the job passes the same number to the ended callback when it finishes.
 */
package com.lh.spooler.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jobWhoseSetupFailsEndsAsStartFailureWithoutRunningThePreviousCommand() throws Exception {
        File dir = tmp.getRoot();
        ProgramDaemon daemon = new ProgramDaemon("eoms-1.3-shell", "sh -c");
        daemon.setLogFilenames(new File(dir, "err.log").getPath(), new File(dir, "task.log").getPath());
        LinkedBlockingQueue<Integer> ended = new LinkedBlockingQueue<>();

        short first = daemon.execute("echo run >> marker.txt", (byte) 1, false, "e", "FAILED", "sh",
                                     dir.getPath(), "", "", ended::add, "");
        // The first job appends one line to marker.txt in dir.
        assertEquals(Integer.valueOf(first), ended.poll(5, TimeUnit.SECONDS));
        // no working directory: the job setup throws
        short second = daemon.execute("true", (byte) 1, false, "e", "FAILED", "sh",
                                      null, "", "", ended::add, "");
        assertEquals(Integer.valueOf(second), ended.poll(5, TimeUnit.SECONDS));

        // One line means the first command ran once and the failed second job did not run it
        // again.
        assertEquals("runs of the first command", 1, Files.readAllLines(new File(dir, "marker.txt").toPath()).size());
        // The message text with true is only shown if the assertion fails; the check uses the text
        // with false.
        assertTrue(daemon.getMessages(second, true), daemon.getMessages(second, false).contains("StartFailure"));
    }
}

/*
 * Tests the directory scan task with mocked collaborators. setUp installs a proxy as the global
 * Spooler that hands out a Mockito job handler and a system service returning increasing numbers,
 * and restores the previous instance afterwards. runTask creates a session for the dropped file
 * and runs a DirScanDaemonTask synchronously on the test thread. On success the file's data and
 * the scan variables reach commitJob and the session directory is gone. When commitJob throws, the
 * session stays with the file in its error directory.
 */
package com.lh.spooler.input.dirscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.DirScanInterfaceJobID;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.ws.system.SystemService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory scan behind its licence check: a file dropped into a scanned directory is moved
 * into a session dir and handed on to the job handler as a new job with the scan variables.
 */
public class DirScanInputTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AbstractJobHandler jobHandler;
    private SpoolerInt oldSpooler;
    private final Map<String, Object> committed = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        jobHandler = mock(AbstractJobHandler.class);
        // Every new job gets the locator [3:7], which the error file name job-3-7_bad.txt is built
        // from.
        when(jobHandler.createJob(any(DirScanInterfaceJobID.class))).thenReturn(JobLocator.valueOf("[3:7]"));
        final AtomicLong next = new AtomicLong(1);
        final SystemService systemService = (SystemService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SystemService.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    // Every method of the system service returns the next long, starting at 1.
                    return next.getAndIncrement();
                }
            });
        SpoolerInt spooler = (SpoolerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SpoolerInt.class }, new InvocationHandler() {
                public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) {
                    if ("getJobHandler".equals(aMethod.getName())) {
                        return jobHandler;
                    }
                    // Any method other than these two returns null on this spooler.
                    return "getSystemService".equals(aMethod.getName()) ? systemService : null;
                }
            });
        // Kept so tearDown can put the previous global instance back.
        oldSpooler = Spooler.getSpoolerInstance();
        Spooler.setSpoolerInstance(spooler);
    }

    @After
    public void tearDown() {
        Spooler.setSpoolerInstance(oldSpooler);
    }

    @Test
    public void droppedFileBecomesJob() throws Exception {
        File scanDir = tmp.newFolder("scan");
        File dropped = new File(scanDir, "LPT1.txt");
        byte[] data = "dropped job".getBytes("ISO-8859-1");
        Files.write(dropped.toPath(), data);
        doAnswer(invocation -> {
            // The content is read inside commitJob because the file no longer exists after the
            // task finishes.
            committed.put("data", Files.readAllBytes(((File) invocation.getArgument(1)).toPath()));
            committed.put("vars", invocation.getArgument(2));
            return null;
        }).when(jobHandler).commitJob(eq(JobLocator.valueOf("[3:7]")), any(File.class), anyMap());

        DirScanDaemonTask task = runTask(dropped);

        assertTrue(String.valueOf(task.getThrowable()), task.isSuccess());
        assertArrayEquals(data, (byte[]) committed.get("data"));
        Map<?, ?> vars = (Map<?, ?>) committed.get("vars");
        assertEquals("LPT1.txt", vars.get("INCOMINGFILENAME"));
        assertEquals(dropped.getAbsolutePath(), vars.get("INCOMINGNAME"));
        assertEquals(String.valueOf(data.length), vars.get("INCOMINGSIZE"));
        // The dropped file was moved out of the scan directory rather than copied.
        assertFalse(dropped.exists());
        // The scan directory only held the session directory, so being empty shows the session was
        // removed after the commit.
        assertEquals("the session dir is closed", 0, scanDir.listFiles().length);
    }

    @Test
    public void refusedJobGoesToErrorDir() throws Exception {
        File scanDir = tmp.newFolder("scan");
        File dropped = new File(scanDir, "bad.txt");
        Files.write(dropped.toPath(), "bad".getBytes("ISO-8859-1"));
        // Any commit failure makes the task fail.
        doThrow(new Exception("refused")).when(jobHandler).commitJob(any(JobLocator.class), any(File.class), anyMap());

        DirScanDaemonTask task = runTask(dropped);

        assertFalse(task.isSuccess());
        File[] sessions = scanDir.listFiles();
        // The session directory is kept after a failed commit.
        assertEquals("the session stays for a restart", 1, sessions.length);
        // The error copy is named from the locator [3:7] and the original name: job-3-7_bad.txt.
        assertTrue(new File(new File(sessions[0], DirScanDaemon.OMS_ERROR_DIR), "job-3-7_bad.txt").exists());
    }

    private static DirScanDaemonTask runTask(File aDropped) throws Exception {
        DirScanSessionService sessionService = new DirScanSessionService();
        DirScanDaemonTask task = new DirScanDaemonTask();
        task.setSessionService(sessionService);
        task.setSession(sessionService.createSession(aDropped));
        task.setScanFile(aDropped);
        task.run();
        return task;
    }
}

/*
 * Checks that stopping a jobs monitor while its loader thread is still inside a scan returns and
 * leaves the monitor OFF. An anonymous monitor stubs its hooks and hands out a mocked job handler.
 * Its loader's processJobs spins until stopMe turns true. The test starts the monitor, waits on a
 * latch until the scan is running, then calls stop() on its own thread with a bounded join.
 */
package de.welreren.spooler.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lh.spooler.JobLocator;
import com.lh.spooler.workflow.AbstractJobHandler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The life of a jobs monitor: stopping it while its loader thread still scans the jobs ends the
 * scan and leaves the monitor OFF.
 */
public class AbstractJobsMonitorTest {

    @Test
    public void stopWhileTheLoaderScansEndsAndLeavesTheMonitorOff() throws Exception {
        final AbstractJobHandler handler = mock(AbstractJobHandler.class);
        // One locator, so the mocked handler has a job list to give the loader.
        when(handler.getJobLocators()).thenReturn(Collections.singletonList(new JobLocator(1L, 2L)));
        final CountDownLatch scanning = new CountDownLatch(1);
        final AbstractJobsMonitor monitor = new AbstractJobsMonitor() {
            protected Logger getLogger() { return Logger.getLogger("spooler.monitor.test"); }
            protected void clearData() { }
            protected void addAsJobEventListener() { }
            protected void removeAsJobEventListener() { }
            protected AbstractJobHandler getJobHandler() { return handler; }
            protected MonitorLoader createMonitorLoader() {
                return new MonitorLoader("test-jobs-monitor-loader") {
                    protected void processJobs(List<JobLocator> aJobs) {
                        // a long scan: it goes on until the monitor is stopped
                        scanning.countDown();
                        // Only stopMe turning true or an interrupt ends this scan; without either,
                        // the loader thread keeps polling every 10 ms.
                        while (!stopMe) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                };
            }
        };
        assertTrue(monitor.start());
        // Stopping only after the latch opens makes stop() meet a scan in progress rather than
        // race the loader's start.
        assertTrue(scanning.await(5, TimeUnit.SECONDS));

        // A separate daemon thread with a 5 s join keeps a hanging stop() from blocking the test
        // or the JVM.
        Thread stopper = new Thread(monitor::stop, "test-jobs-monitor-stop");
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse("stop() hangs while the loader scans", stopper.isAlive());
        assertEquals(AbstractJobsMonitor.Status.OFF, monitor.getMonitorStatus());
    }
}

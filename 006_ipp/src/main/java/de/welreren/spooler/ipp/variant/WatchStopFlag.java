/*
 * Watches a spooler stop flag on its own thread and interrupts a given thread once the flag is
 * set. run checks isStopped every 10 ms. Once the flag is set, it interrupts the target and waits
 * up to 30 times, one second apart, for it to end, then logs whether it did. Interrupting the
 * watcher itself at any point ends run quietly, which is how a finished print stops it.
 */
package de.welreren.spooler.ipp.variant;

import com.lh.spooler.printer2.RuntimeControllerInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** thread to check the spooler's "isStopped" flag.
 *
 */
class WatchStopFlag implements Runnable {
    private static Logger LOGGER = LoggerFactory.getLogger(WatchStopFlag.class);

    protected RuntimeControllerInt runtimeController;
    protected Thread thread;

    /***
     *
     * @param runtimeController object to query for the isStopped flag
     * @param thread thread to be interrupted
     */
    public WatchStopFlag(RuntimeControllerInt runtimeController, Thread thread) {
        this.runtimeController = runtimeController;
        this.thread = thread;
    }

    @Override
    public void run() {
        LOGGER.info("wait for isStopped or interrupt");
        try {
            while (!runtimeController.isStopped()) {
                Thread.sleep(10);
            }
            LOGGER.info(String.format("'isStopped' detected in %s => interrupt thread '%s'", runtimeController, thread.getName()));
            thread.interrupt();
            // With n starting at 30, n-- > 0 allows at most 30 one-second waits, about 30 seconds
            // in total, before the target is reported as still alive.
            int n = 30;
            while (thread.isAlive() && n-- > 0) {
               LOGGER.info(String.format("waiting for thread '%s' to terminate", thread.getName()));
               Thread.sleep(1000);
            }
            if (thread.isAlive()) {
                LOGGER.error(String.format("failed to interrupt thread '%s' > this is a zombie-thread!", thread.getName()));
            } else {
                LOGGER.info(String.format("thread '%s' terminated", thread.getName()));
            }
        } catch (InterruptedException e) {
            // as we got interrupted, we should better do nothing
            LOGGER.info("I got interrupted myself, I won't watch the stop-flag anymore");
        }
    }
}

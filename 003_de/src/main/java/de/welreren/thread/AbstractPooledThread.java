package de.welreren.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of work that runs like a thread but on a thread taken from a shared pool.
 * <p/>
 * {@link #start()} hands it to the pool; {@link #stop()} keeps it from running if it has not
 * started yet and interrupts the pool thread while it runs.
 */
public abstract class AbstractPooledThread implements Runnable {

  private static final AtomicLong       counter = new AtomicLong();

  /**
   * Daemon threads, so pooled work never keeps the JVM alive; the cached pool reuses idle threads
   * and creates new ones as needed.
   */
  private static final ExecutorService  pool = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable aRunnable) {
      Thread t = new Thread(aRunnable, "pooled-thread[" + counter.getAndIncrement() + "]");
      t.setDaemon(true);
      return t;
    }
  });

  private volatile boolean  stopped;
  private Thread            runner;

  public void start() {
    pool.execute(new Runnable() {
      public void run() {
        // The stopped check and setting runner share the lock with stop(), so a stop either
        // prevents the run or finds the runner to interrupt.
        synchronized(AbstractPooledThread.this) {
          if(stopped) return;
          runner = Thread.currentThread();
        }
        try {
          AbstractPooledThread.this.run();
        }
        finally {
          synchronized(AbstractPooledThread.this) {
            runner = null;
            // the pool thread is handed back without a pending interrupt
            Thread.interrupted();
          }
        }
      }
    });
  }

  /**
   * Stopping before the pool picks the task up means run() is never called.
   */
  public synchronized void stop() {
    stopped = true;
    if(runner != null) runner.interrupt();
  }
}

/*
 * Rate-limits delivery of the newest item to a Consumer on its own thread. add overwrites the
 * single pending slot, so items added within one period are dropped except the last one. The
 * thread consumes that item, then waits the consuming rate before checking again. start may be
 * called only once, because a Thread cannot be started twice. An interrupt, such as the one stop
 * sends, delivers the pending item at once.
 */
package de.welreren.spooler.remote;

import org.apache.log4j.Logger;

public class ConsumeRateThrottler<T> implements Runnable {
  /** the consuming rate is divided by this factor to get the sleep interval */
  private static final int SLEEP_TIME_PRECISION = 20;

  private static final int MS_TO_NANO_MULTIPLIER = 1_000_000;
  
  static Logger log = Logger.getLogger("spooler.message.throttler");

  private final Consumer<T> consumer; 
  private T pendingItem;
  private final long sleepTimeMs;
  private final long consumingRateNano;
  private final Thread executorThread;
  private boolean stopMe;

  public ConsumeRateThrottler(final Consumer<T> aConsumer, final long aConsumingRateMs) {
    consumingRateNano = aConsumingRateMs * MS_TO_NANO_MULTIPLIER; 
    // Example: a 100 ms rate gives 5 ms sleeps. Rates below 20 ms give 0 ms sleeps, which makes
    // the loops spin.
    sleepTimeMs = aConsumingRateMs / SLEEP_TIME_PRECISION;
    consumer = aConsumer;
    executorThread = new Thread(this);
    executorThread.setName("spooler.message.throttler.executor-thread");
  }

  public synchronized void start() {
    stopMe = false;
    executorThread.start();
  }
  
  public synchronized void stop() {
    stopMe = true;
    
    try {
      executorThread.interrupt();
    } catch (Throwable t) {
      // ignore
    }
  }
  
  @Override
  public void run() {
    while (!stopMe) {
      if (pendingItem != null) {
        try {
          consume();

          // wait for the consuming rate timeout before the next item is consumed
          final long sleepIsOverTime = System.nanoTime() + consumingRateNano;
          // Waits in short slices so that stop is noticed within one slice rather than after the
          // full period.
          while (System.nanoTime() < sleepIsOverTime && !stopMe) {
            try {
              Thread.sleep(sleepTimeMs);
            } catch (InterruptedException e) {
              // An interrupt during the wait hands over the pending item immediately instead of
              // waiting for the period to end.
              consume();
            }
          }

        } catch (Throwable t) {
          log.error("can't process pending item", t);
        }
      }

      try {
        Thread.sleep(sleepTimeMs);
      } catch (InterruptedException e) {
        // consume the pending item even if termination is requested
        consume();
      } 
    }      
  }
 
  /**
   * Synchronized with add, so an item added while the consumer runs is not cleared by the null
   * assignment.
   */
  private synchronized void consume() {
    if (pendingItem != null) {
      consumer.consume(pendingItem);
      pendingItem = null;
    }    
  }
  
  public synchronized void add(final T aItem) {
    pendingItem = aItem;
  }
  
  public interface Consumer<T> {
    void consume(final T aItem);
  }
}

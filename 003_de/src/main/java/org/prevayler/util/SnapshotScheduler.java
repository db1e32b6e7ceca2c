package org.prevayler.util;

import java.util.Timer;
import java.util.TimerTask;

import org.prevayler.Prevayler;

/**
 * Takes a snapshot of a prevayler each time it runs and tells a listener about it.
 * <p/>
 * Either scheduled by the caller (it is a {@link TimerTask}) or, with the timer constructor, it
 * schedules itself at a fixed rate. {@link #cancel()} stops it and tells the listener of the shutdown.
 *
 * @param <P> prevalent system
 */
public class SnapshotScheduler<P> extends TimerTask implements Cancellable {

  /** The same listener, named as a nested type of the scheduler. */
  public interface Listener<P> extends SnapshotListener<P> {
  }

  private final Prevayler<P>          prevayler;
  private final SnapshotListener<P>   listener;

  /**
   * A snapshot task for the caller to schedule.
   */
  public SnapshotScheduler(Prevayler<P> aPrevayler, SnapshotListener<P> aListener) {
    this.prevayler = aPrevayler;
    this.listener = aListener;
  }

  /**
   * A snapshot task scheduled on the timer at a fixed rate.
   */
  public SnapshotScheduler(Prevayler<P> aPrevayler, Timer aTimer, long aDelay, long aPeriod,
                           SnapshotListener<P> aListener) {
    this(aPrevayler, aListener);
    // At a fixed rate, runs delayed by a busy timer are caught up one after another.
    aTimer.scheduleAtFixedRate(this, aDelay, aPeriod);
  }

  private long prevaylerTime() {
    return prevayler.clock().time().getTime();
  }

  @Override
  public void run() {
    // Both times are taken before the listener is told, so the started, taken and failure calls
    // report the same moment.
    long prevaylerDate = prevaylerTime();
    long systemDate = System.currentTimeMillis();

    // Exceptions and errors go to the listener and never leave run(), so an uncaught one cannot
    // end the timer thread.
    try {
      // A null listener is allowed; every call to it is guarded.
      if(listener != null) listener.snapshotStarted(prevayler, prevaylerDate, systemDate);
      prevayler.takeSnapshot();
      if(listener != null) listener.snapshotTaken(prevayler, prevaylerDate, systemDate);
    }
    catch(Exception e) {
      if(listener != null) listener.snapshotException(prevayler, e, prevaylerDate, systemDate);
    }
    catch(Error e) {
      if(listener != null) listener.snapshotError(prevayler, e, prevaylerDate, systemDate);
    }
  }

  @Override
  public boolean cancel() {
    // The shutdown notice is sent on every cancel, even a repeated one or one for a task never
    // scheduled; the result is TimerTask's.
    boolean result = super.cancel();

    if(listener != null) listener.snapshotShutdown(prevayler, prevaylerTime(), System.currentTimeMillis());
    return result;
  }
}

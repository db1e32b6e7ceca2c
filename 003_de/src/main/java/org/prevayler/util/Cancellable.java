package org.prevayler.util;

/**
 * A scheduled task that can be stopped, like the snapshot scheduler of a prevayler.
 */
public interface Cancellable {

  /**
   * Stops the task; it does not run again.
   *
   * @return true if a run still to come was prevented
   */
  boolean cancel();
}

/*
 * Callbacks for the snapshots a SnapshotScheduler takes. Each one gets the prevayler and two long
 * times, and failures come split into Exception and Error.
 */
package org.prevayler.util;

import org.prevayler.Prevayler;

/**
 * Told of each snapshot a {@link SnapshotScheduler} takes.
 *
 * @param <P> prevalent system
 */
public interface SnapshotListener<P> {

  void snapshotStarted(Prevayler<P> prevayler, long prevaylerDate, long systemDate);

  void snapshotTaken(Prevayler<P> prevayler, long prevaylerDate, long systemDate);

  void snapshotException(Prevayler<P> prevayler, Exception exception, long prevaylerDate, long systemDate);

  void snapshotError(Prevayler<P> prevayler, Error error, long prevaylerDate, long systemDate);

  void snapshotShutdown(Prevayler<P> prevayler, long prevaylerDate, long systemDate);
}

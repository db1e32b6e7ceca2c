/*
 * Contract of the keyed invocation queues: lifecycle, size, and submitting Runnables, optionally
 * under a key.
 */
package de.welreren.util.invocation;

public interface InvocationQueueInt
{
  public void start() throws Exception;

  public void stop();

  public int size();

  public void invoke(Runnable aRunnable);

  public void invoke(Object aKey, Runnable aRunnable);
}

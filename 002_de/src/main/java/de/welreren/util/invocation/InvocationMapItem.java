/*
 * Callbacks for when an item is committed, rolled back or expired.
 */
package de.welreren.util.invocation;

public interface InvocationMapItem {
  public void onCommit() throws Exception;

  public void onRollback();

  public void onExpired();
}

package de.welreren.util.invocation;

/**
 * Implementors receive onExpired when their entry expires.
 */
public interface InvocationMapItem {
  public void onExpired();
}

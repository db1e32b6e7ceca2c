/*
 * Stand-in for the stream helpers of the EOMS utility library (com.welreren.oms.util, an outside
 * library, not to be had): the called member only, handed on to the spooler's own
 * com.lh.util.Streams.
 */
package com.welreren.oms.util;

import java.io.Closeable;

public class Streams {

  /** closes the given stream (may be null) and ignores any error */
  public static void closeSilently(Closeable aCloseable) {
    com.lh.util.Streams.closeSilently(aCloseable);
  }
}

package com.lh.spooler;

import java.io.Serializable;

/**
 * One entry of a spool-job's history: when it happened and what.
 */
public class SpoolJobHistoryItem implements Serializable {

  /**
   * Fixed value, so stored items stay readable as long as the fields keep their shape.
   */
  private static final long serialVersionUID = 0L;

  private final long    time;
  private final String  message;

  public SpoolJobHistoryItem(long aTime, String aMessage) {
    time = aTime;
    message = aMessage;
  }

  public long getTime() {
    return time;
  }

  public String getMessage() {
    return message;
  }
}

package de.welreren.spooler.ws.system.dao.ram;

import de.welreren.spooler.ws.system.SystemDAO;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-memory counter that lives only as long as this instance; value and interval come from the
 * setters before start().
 */
public class RAMSystemDAO implements SystemDAO, Serializable {
  private static final long serialVersionUID = 0L;

  public static Log log = LogFactory.getLog("spooler.ws.system.ram-system-dao");

  private long interval;
  private long value;

  public void setValue(long aValue) {
    value = aValue;
  }

  public void setInterval(long aInterval) {
    interval = aInterval;
  }

  public void start() throws Exception {
    log.info("started: value[" + value + "] interval[" + interval + "]");
  }

  public void stop() {
    log.info("stopped");
  }

  public long interval() throws Exception {
    return interval;
  }

  /**
   * Returns the value after advancing, so a fresh start with value 0 and interval 1000 yields 1000,
   * 2000, 3000: never the start value 0, which no job locator may have. No overflow check; the sum
   * wraps past Long.MAX_VALUE.
   */
  public long next() throws Exception {
    value += interval;
    return value;
  }

  /**
   * Sets the value that next() advances from; the interval is kept.
   */
  public void reset(long aInitialValue) throws Exception {
    value = aInitialValue;
    log.info("reseted: value[" + value + "] interval[" + interval + "]");
  }
}

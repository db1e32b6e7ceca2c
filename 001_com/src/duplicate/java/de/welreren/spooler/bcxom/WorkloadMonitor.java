/*
 * Reports spooler load as the moving average of the job handler event queue size, read from a
 * monitoring service and compared with a configured maximum. setMonitoringService must run before
 * the getters that read the average, since it stores the service and loads the maximum.
 */
package de.welreren.spooler.bcxom;

import com.lh.spooler.Config;

import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.monitor.NumericAveragesHolder;

import org.apache.log4j.Logger;

public class WorkloadMonitor {
  static final Logger log = Logger.getLogger("spooler.bcxom.workload-monitor");

  static final int JOB_HANDLER_EVENT_QUEUE_SIZE = 25000;

  private MonitoringService monitoringService;
  private int maxJobHandlerEventQueueSize;

  /**
   * @return moving average job handler event queue size
   */
  public int getJobHandlerEventQueueSize() {
    // Rounds the double average to a long; Math.toIntExact throws ArithmeticException if that
    // value falls outside the int range.
    return Math.toIntExact(Math.round(getAverage(monitoringService.getData().jobEventsQueueSizeAvg)));
  }

  public int getMaxJobHandlerEventQueueSize() {
    return maxJobHandlerEventQueueSize;
  }

  /**
   * @return true if the average job handler event queue size exceeds the configured maximum
   */
  public boolean isServerOverloaded() {
    // Strict comparison: an average exactly equal to the maximum is not overloaded.
    return (getAverage(monitoringService.getData().jobEventsQueueSizeAvg) > maxJobHandlerEventQueueSize);
  }

  public void setMonitoringService(MonitoringService aMonitoringService) {
    monitoringService = aMonitoringService;
    maxJobHandlerEventQueueSize = Config.getIntProperty("spooler.bcxom.workload-monitor.job-handler-event-queue.max-size", JOB_HANDLER_EVENT_QUEUE_SIZE);
    log.info("started up, moving average window " + monitoringService.getData().avgMinInterval + "ms, sampling each minute");
    log.info("job-handler-event-queue.max-size = " + maxJobHandlerEventQueueSize);
  }

  private double getAverage(NumericAveragesHolder aAverages) {
    return aAverages.getMinAverage();
  }
}

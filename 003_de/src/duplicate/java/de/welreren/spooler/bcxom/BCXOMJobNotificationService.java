/*
 * Queues job status notifications and delivers each one as a JSON HTTP POST to the job's callback
 * URL. sendNotification stores the notification under its job locator, replacing any pending one
 * for that job, and starts a single producer thread. That thread takes the oldest pending
 * notification whose job is not throttled, throttles the job, and passes the notification to a
 * fixed-size sender pool. Every finished send unthrottles its job after the retry interval, so
 * each job has at most one send in flight. A 503 or 429 response, or an I/O failure, re-queues the
 * notification until its attempt count passes maxAttempts. start must run before sendNotification,
 * and the pool size setter only affects the pool if called before start.
 */
package de.welreren.spooler.bcxom;

import com.google.gson.Gson;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.input.BCXOMInterfaceJobID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class BCXOMJobNotificationService {
  private final Logger log = Logger.getLogger("spooler.bcxom.job-notification-service");

  /**
   * Runs the delayed retry pushes and unthrottle steps scheduled by NotificationTask.
   */
  private static final int SCHEDULER_THREAD_POOL_SIZE = 5;
  private static final int SENDER_THREAD_POOL_SIZE_DEFAULT = 5;
  private static final int SENDER_THREAD_POOL_SIZE_MAX = 50;
  /**
   * A warning threshold only: pushNotification logs when it is exceeded but still accepts the
   * notification.
   */
  private static final int DEFAULT_MAX_PENDING_NOTIFICATIONS = 50;
  // Counts pushed notifications and unthrottled jobs, so a signal is not lost
  // when the producer is not waiting at the moment it is released.
  private final Semaphore notificationSemaphore = new Semaphore(1);

  private Gson gson;
  private HttpClient httpClient;
  /**
   * Holds at most one pending notification per job, oldest first; putting a newer one for a queued
   * job replaces it but keeps the job's original queue position.
   */
  private Map<JobLocator, InfoJobNotification> notifications;
  /**
   * Jobs with a send in flight, or within the retry interval after one; pollNotification skips
   * them, and the set is only touched inside synchronized methods.
   */
  private Set<JobLocator> throttledJobs;
  private int maxPendingNotifications = DEFAULT_MAX_PENDING_NOTIFICATIONS;
  private int senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_DEFAULT;
  private ThreadPoolExecutor sender;
  /**
   * With the default of 0, the first failure gets attempt number 1, which is greater than 0, so
   * nothing is retried.
   */
  private int maxAttempts;
  /**
   * Delay for both the retry re-push and the unthrottle step; with the default of 0 both are
   * scheduled to run at once.
   */
  private long attemptsIntervalMs;
  private ScheduledThreadPoolExecutor scheduler;
  private NotificationProducer producer;

  /**
   * Creates fresh queues and pools on each call; the sender pool has a fixed size and an unbounded
   * work queue, and the producer thread is created here but only started by sendNotification.
   */
  public void start() throws Exception {
    log.info("starting, sender thread pool size [" + senderThreadPoolSize + "], max pending notifications [" + maxPendingNotifications + "]");
    notifications = Collections.synchronizedMap(new LinkedHashMap<>());
    throttledJobs = new HashSet<>();
    scheduler = new ScheduledThreadPoolExecutor(SCHEDULER_THREAD_POOL_SIZE);
    sender = new ThreadPoolExecutor(senderThreadPoolSize, senderThreadPoolSize,
        0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    producer = new NotificationProducer();
  }

  /**
   * shutdownNow drops scheduled retries and unthrottle steps that have not run yet; notifications
   * still pending stay in the map.
   */
  public void stop() {
    log.info("stopping, pending notifications [" + notifications.size() + "]");
    scheduler.shutdownNow();
    sender.shutdownNow();
    producer.stop();
  }

  /**
   * The size check only runs for a job not yet queued, and it uses strict greater-than: with a
   * limit of 50 the warning appears when 51 or more are already pending. The semaphore is released
   * even when an entry is only replaced, so permits can exceed the real count and the producer may
   * poll and find nothing.
   */
  private synchronized void pushNotification(final InfoJobNotification aNotification) {
    final JobLocator jobLocator = aNotification.getJobLocator();
    if (!notifications.containsKey(jobLocator)) {
      final int pendingNotifications = notifications.size();
      log.debug("adding infojob" + jobLocator + " to notifications [" + pendingNotifications + "/" + maxPendingNotifications + "]");
      if (pendingNotifications > maxPendingNotifications) {
        log.warn("NOTIFICATION QUEUE SIZE EXCEEDED [" + pendingNotifications + "], configured max value [" + maxPendingNotifications + "]");
      }
    }
    notifications.put(jobLocator, aNotification);
    notificationSemaphore.release();
    log.trace("Added notification to queue: [" + aNotification.getState() + "]: " + aNotification.getMessage());
  }

  /**
   * Returns null unless the job has a CALLBACK variable and a BCXOM interface job ID, so callers
   * must check the result before calling sendNotification.
   */
  @Nullable
  public InfoJobNotification createNotification(InfoJob aInfoJob) {
    final String callback = aInfoJob.getVar("CALLBACK");
    return callback != null && aInfoJob.getInterfaceJobID() instanceof BCXOMInterfaceJobID ? new InfoJobNotification(aInfoJob, callback) : null;
  }

  /**
   * producer.start returns at once after the first call, because the thread reference is kept
   * until stop.
   */
  public synchronized void sendNotification(InfoJobNotification aNotification) {
    pushNotification(aNotification);
    producer.start();
  }

  /**
   * Used for retries, so a newer notification queued for the same job in the meantime wins over
   * the stale retry.
   */
  private synchronized void pushNotificationIfAbsent(final InfoJobNotification aNotification) {
    final JobLocator jobLocator = aNotification.getJobLocator();
    if (notifications.containsKey(jobLocator)) {
      return;
    }
    pushNotification(aNotification);
  }

  /**
   * Marks the job throttled before removing its entry, so no other notification for it is polled
   * until unthrottleJob runs. Returns null when the map is empty or every pending job is
   * throttled.
   */
  private synchronized InfoJobNotification pollNotification() {
    final Iterator<JobLocator> iterator = notifications.keySet().stream()
        .filter(j -> !throttledJobs.contains(j))
        .iterator();
    if (!iterator.hasNext()) {
      return null;
    }
    final JobLocator jobLocator = iterator.next();
    throttledJobs.add(jobLocator);
    return notifications.remove(jobLocator);
  }

  /**
   * The release makes the producer poll again, which picks up notifications skipped while this job
   * was throttled.
   */
  private synchronized void unthrottleJob(JobLocator aJobLocator) {
    throttledJobs.remove(aJobLocator);
    notificationSemaphore.release();
  }

  /**
   * Builds the shared Gson lazily, under the object lock so sender threads create only one.
   */
  private synchronized Gson getGson() {
    if (gson == null) {
      gson = BCXOMAPI.getGsonBuilder().create();
    }
    return gson;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  /**
   * Clamps the value: 80 becomes 50, 0 or a negative value becomes 5, and 7 stays 7.
   */
  public void setSenderThreadPoolSize(int aThreadPoolSize) {
    if (aThreadPoolSize > SENDER_THREAD_POOL_SIZE_MAX) {
      log.warn("thread pool size [" + aThreadPoolSize + "] is more than max value, decreasing to max [" + SENDER_THREAD_POOL_SIZE_MAX + "]");
      senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_MAX;
      return;
    }
    if (aThreadPoolSize < 1) {
      log.warn("thread pool size [" + aThreadPoolSize + "] is less than 1, setting to default [" + SENDER_THREAD_POOL_SIZE_DEFAULT + "]");
      senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_DEFAULT;
      return;
    }
    senderThreadPoolSize = aThreadPoolSize;
  }

  public void setMaxPendingNotifications(final int aValue) {
    maxPendingNotifications = aValue;
  }

  /**
   * Compared with the incremented attempt count, so this is the number of retries after the first
   * send.
   */
  public void setNotificationRetryAttempts(final int aValue) {
    maxAttempts = aValue;
  }

  public void setNotificationRetryInterval(final long aValue) {
    attemptsIntervalMs = aValue;
  }

  private final class NotificationProducer implements Runnable {
    private Thread t;
    /**
     * Checked on each loop pass; stop also interrupts the thread, because otherwise it could stay
     * blocked in acquire.
     */
    private boolean stopMe;

    @Override
    public void run() {
      // Limits the notifications handed to the sender to the pool size, so the pool's queue does
      // not build up. Later notifications stay in the map, where newer ones for the same job can
      // still replace them.
      final Semaphore semaphore = new Semaphore(senderThreadPoolSize);
      while (!stopMe) {
        try {
          semaphore.acquire();
          InfoJobNotification notification = null;
          // Loops because a permit does not guarantee a pollable entry, since replacements and
          // throttled jobs also add permits.
          while (notification == null) {
            notificationSemaphore.acquire();
            notification = pollNotification();
          }
          final NotificationTask task = new NotificationTask(notification);
          try {
            // The wrapper returns the slot when the task ends, even if it throws.
            sender.execute(() -> {
              try {
                task.run();
              } finally {
                semaphore.release();
              }
            });
          } catch (RejectedExecutionException e) {
            // Returns the slot and rethrows; only InterruptedException is caught, so the exception
            // leaves run and the thread ends.
            semaphore.release();
            throw e;
          }
        } catch (InterruptedException aE) {
          // Interrupts from stop land here, and the loop then re-checks stopMe.
          continue;
        }
      }
    }

    public synchronized void start() {
      if (t != null) {
        return;
      }
      t = new Thread(this);
      t.setName("spooler.bcxom.info-job-event-listener.notification-producer");
      stopMe = false;
      t.start();
    }

    /**
     * Clearing t lets a later start create a new thread.
     */
    public synchronized void stop() {
      if (t == null) {
        log.warn("already stopped, ignoring stop request");
        return;
      }
      stopMe = true;
      try {
        t.interrupt();
      } catch (Exception ignore) {
      }
      t = null;
    }
  }

  private final class NotificationTask implements Runnable {
    private final InfoJobNotification notification;

    public NotificationTask(final InfoJobNotification aNotification) {
      notification = aNotification;
      log.trace("created notification task: [" + aNotification.getState() + "]: " + aNotification.getMessage());
    }

    @Override
    public void run() {
      final JobLocator jobLocator = notification.getJobLocator();
      final String callback = notification.getCallback();
      log.trace("notifying of infojob" + jobLocator + " from notification queue to '" + callback + "': [" + notification.getState() + "]: " + notification.getMessage());
      // Serializes the whole notification object, so its field names become the JSON keys.
      final String payload = getGson().toJson(notification);
      final String jobToken = notification.getPIN();
      final PostMethod method = new PostMethod(callback);
      boolean retry = false;
      try {
        if (jobToken != null) {
          // Sent only when the job had a BCXOM_PIN variable.
          method.setRequestHeader("X-BCXOM-JobToken", jobToken);
        }
        method.setRequestEntity(new StringRequestEntity(payload, "application/de.welreren.spooler.bcxom-v1+json", "UTF-8"));
        final int resultCode = httpClient.executeMethod(method);
        log.trace("request result code[" + resultCode + "]");
        // Only 503 and 429 trigger a retry; any other status code, including other errors, ends
        // delivery.
        retry = (resultCode == 503 || resultCode == 429);
      } catch (UnsupportedEncodingException aE) {
        log.error("unsupported encoding[UTF-8], notification failed", aE);
      } catch (HttpException aE) {
        log.error("fatal HttpException, notification failed", aE);
      } catch (IOException aE) {
        // Any other I/O failure, such as a failed connection, is retried.
        retry = true;
      } finally {
        if (retry) {
          // The count is stored in the notification itself. With maxAttempts 3, retries 1 to 3 are
          // scheduled, and the fourth failure gets 4, which is greater than 3, so delivery stops.
          final int nextAttempt = notification.getNextAttempt();
          if (nextAttempt > maxAttempts) {
            log.error("notification for infojob" + notification.getJobLocator() + " to '" + notification.getCallback() + "' has reached max attempts[" + maxAttempts + "], notification failed");
          } else {
            log.warn("notification for infojob" + notification.getJobLocator() + " to '" + notification.getCallback() + "' failed, scheduling attempt[" + nextAttempt + "/" + maxAttempts + "]");
            scheduler.schedule((Runnable) () -> {
              pushNotificationIfAbsent(notification);
            }, attemptsIntervalMs, TimeUnit.MILLISECONDS);
          }
        }
        // Scheduled on every outcome, so the job stays blocked for at least attemptsIntervalMs
        // after each send, and a retry pushed at the same delay is picked up once the job is
        // unthrottled.
        scheduler.schedule((Runnable) () -> {
          unthrottleJob(jobLocator);
        }, attemptsIntervalMs, TimeUnit.MILLISECONDS);
        // Returns the connection to the HttpClient whether or not the request succeeded.
        method.releaseConnection();
      }
    }
  }

}

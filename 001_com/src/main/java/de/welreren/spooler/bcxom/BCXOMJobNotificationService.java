/*
 * Delivers job state notifications as JSON POSTs to each job's callback URL, keeping at most one
 * pending notification per job and one delivery per job in progress. sendNotification stores a
 * notification in a map keyed by job and starts a producer thread. The producer polls the oldest
 * job that is not throttled, marks it throttled, and hands it to a fixed sender pool bounded by a
 * semaphore. After each attempt a scheduled task unthrottles the job, and temporary failures
 * re-queue the notification. start must run before any other call, because it creates the map and
 * executors.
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
import java.util.concurrent.BlockingQueue;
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

  private static final int SCHEDULER_THREAD_POOL_SIZE = 5;
  private static final int SENDER_THREAD_POOL_SIZE_DEFAULT = 5;
  private static final int SENDER_THREAD_POOL_SIZE_MAX = 50;
  private static final int DEFAULT_MAX_PENDING_NOTIFICATIONS = 50;

  private Gson gson;
  private HttpClient httpClient;
  private Map<JobLocator, InfoJobNotification> notifications;
  private Set<JobLocator> throttledJobs;

  // waiting capacity of notifications queue
  private int maxPendingNotifications = DEFAULT_MAX_PENDING_NOTIFICATIONS;

  private int senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_DEFAULT;
  private ThreadPoolExecutor sender;

  // how many attempts of notification delivery shall be performed
  private int maxAttempts;

  // interval in milliseconds between each failed notification delivery attempt
  private long attemptsIntervalMs;
  private ScheduledThreadPoolExecutor scheduler;

  private NotificationProducer producer;

  private BlockingQueue<Runnable> syncQueue;

  public void start() throws Exception {
    log.info("starting, sender thread pool size [" + senderThreadPoolSize + "], max pending notifications [" + maxPendingNotifications + "]");

    // Insertion order gives pollNotification oldest-first delivery; putting a newer notification
    // for a job already present replaces it but keeps the job's original position.
    notifications = Collections.synchronizedMap(new LinkedHashMap<JobLocator, InfoJobNotification>());
    throttledJobs = new HashSet<>();
    syncQueue = new LinkedBlockingQueue<>();
    scheduler = new ScheduledThreadPoolExecutor(SCHEDULER_THREAD_POOL_SIZE);
    // Core and max sizes are equal, so the pool is fixed; syncQueue is unbounded, but the
    // producer's semaphore limits submitted, unfinished tasks to senderThreadPoolSize.
    sender = new ThreadPoolExecutor(senderThreadPoolSize, senderThreadPoolSize, 0L, TimeUnit.SECONDS, syncQueue);
    // Created here but its thread is started only by the first sendNotification.
    producer = new NotificationProducer();
  }

  public void stop() {
    log.info("stopping, pending notifications [" + notifications.size() + "]");
    // shutdownNow drops scheduled retries and unthrottle tasks, so notifications still in the map
    // are left undelivered.
    scheduler.shutdownNow();
    sender.shutdownNow();
    producer.stop();
  }

  /** thread-safe */
  private synchronized void pushNotification(InfoJobNotification aNotification) {
    // Only a job not yet in the map counts toward the limit; replacing an entry discards the older
    // pending notification for that job.
    JobLocator jobLocator = aNotification.getJobLocator();
    if (!notifications.containsKey(jobLocator)) {
      int pendingNotifications = notifications.size();
      log.debug("adding infojob" + jobLocator + " to notifications [" + pendingNotifications + "/" + maxPendingNotifications + "]");
      // Compares the size before adding and only warns, the notification is still stored; e.g.
      // with a limit of 50 the warning first appears when the 52nd job is added.
      if (pendingNotifications > maxPendingNotifications) {
        log.warn("NOTIFICATION QUEUE SIZE EXCEEDED [" + pendingNotifications + "], configured max value [" + maxPendingNotifications + "]");
      }
    }

    notifications.put(jobLocator, aNotification);
    // Wakes the producer, which waits on this service's monitor until a job can be polled.
    notifyAll();
    log.trace("Added notification to queue: [" + aNotification.getState() + "]: " + aNotification.getMessage());
  }

  @Nullable
  public InfoJobNotification createNotification(InfoJob aInfoJob) {
    // Returns null unless the job has a CALLBACK variable and a BCXOMInterfaceJobID, so callers
    // must check before sendNotification.
    String callback = aInfoJob.getVar("CALLBACK");
    if ((callback != null) && (aInfoJob.getInterfaceJobID() instanceof BCXOMInterfaceJobID)) {
      return new InfoJobNotification(aInfoJob, callback);
    }
    return null;
  }

  public synchronized void sendNotification(InfoJobNotification aNotification) {
    pushNotification(aNotification);
    // Has no effect once the producer thread exists, so only the first call actually starts it.
    producer.start();
  }

  private synchronized boolean pushNotificationIfAbsent(InfoJobNotification aNotification) {
    // add only if not already queued: there can be another notification to same job
    // queued between this one and the just previoiuslt failed
    JobLocator jobLocator = aNotification.getJobLocator();
    if (!notifications.containsKey(jobLocator)) {
      pushNotification(aNotification);
      return true;
    }
    return false;
  }

  private synchronized InfoJobNotification pollNotification() {
    // Walks jobs in insertion order and skips throttled ones; e.g. with A and B pending and A
    // throttled, B is returned.
    Iterator<JobLocator> iterator = notifications.keySet().stream()
        .filter(j -> !throttledJobs.contains(j))
        .iterator();
    if (!iterator.hasNext()) {
      return null;
    }
    JobLocator jobLocator = iterator.next();
    // The job stays throttled until unthrottleJob runs, so a newer notification for it is not
    // polled while the previous one is being sent or within the retry interval after it.
    throttledJobs.add(jobLocator);
    return notifications.remove(jobLocator);
  }

  private synchronized void unthrottleJob(JobLocator aJobLocator) {
    throttledJobs.remove(aJobLocator);
    notifyAll();
  }

  /**
   * Created once, lazily, under the service lock and then shared by all sender threads.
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

  public void setSenderThreadPoolSize(int aThreadPoolSize) {
    // Clamps the size, e.g. 80 becomes 50 and 0 becomes 5; it must be set before start, which
    // sizes the pool and the semaphore.
    if (aThreadPoolSize > SENDER_THREAD_POOL_SIZE_MAX) {
      log.warn("thread pool size [" + aThreadPoolSize + "] is more than max value, decreasing to max [" + SENDER_THREAD_POOL_SIZE_MAX + "]");
      senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_MAX;
    } else if (aThreadPoolSize < 1) {
      log.warn("thread pool size [" + aThreadPoolSize + "] is less than 1, setting to default [" + SENDER_THREAD_POOL_SIZE_DEFAULT + "]");
      senderThreadPoolSize = SENDER_THREAD_POOL_SIZE_DEFAULT;
    } else {
      senderThreadPoolSize = aThreadPoolSize;
    }
  }

  public void setMaxPendingNotifications(int aValue) {
    maxPendingNotifications = aValue;
  }

  public void setNotificationRetryAttempts(int aValue) {
    maxAttempts = aValue;
  }

  /**
   * Also the delay before a job is unthrottled after every attempt, successful or not, so it
   * spaces consecutive notifications to the same job.
   */
  public void setNotificationRetryInterval(long aValue) {
    attemptsIntervalMs = aValue;
  }

  /**
   * NotificationProducer reads notifications to send, and spawns NotificationTasks to do actual sending.
   * A job whose notification is being sent is not polled again until it is unthrottled.
   */
  private final class NotificationProducer implements Runnable {

    /**
     * Non-null from start until stop; both test it under the producer's own lock.
     */
    private Thread t;
    private boolean stopMe;

    /**
     * Reads notification messages to send from a queue and spawns
     * {@link NotificationTask} instances
     * to handle message actual sending.<br>
     * At most <code>senderThreadPoolSize</code> instances of {@link NotificationTask} may be executing concurrently.<br>
     * InfoJob from executing NotificationTask won't be read again until its
     * {@link NotificationTask#run()} method is returned.
     */
    @Override
    public void run() {
      // Permits equal the pool size read when the thread begins; later changes to
      // senderThreadPoolSize do not resize it.
      Semaphore semaphore = new Semaphore(senderThreadPoolSize);
      // stop sets the flag and interrupts, breaking acquire or wait into the catch below so the
      // flag is rechecked.
      while (!stopMe) {
        try {
          // Acquired before polling, so no job is removed and throttled while every sender thread
          // is busy.
          semaphore.acquire();
          InfoJobNotification notification = null;
          // waits on the service until a notification is pushed or a job unthrottled
          synchronized (BCXOMJobNotificationService.this) {
            // Loops because a wakeup from a push or unthrottle can still leave no job to poll, and
            // wait may return spuriously.
            while ((notification = pollNotification()) == null) {
              BCXOMJobNotificationService.this.wait();
            }
          }
          final NotificationTask task = new NotificationTask(notification);
          try {
            // fails if executor is shutdown
            sender.execute(() -> {
              try {
                task.run();
              } finally {
                semaphore.release();
              }
            });
          } catch (RejectedExecutionException e) {
            // Returns the permit of a task that never ran; the rethrown exception is not caught
            // below and ends the producer thread.
            semaphore.release();
            throw e;
          }
        } catch (InterruptedException e) {
          // do nothing
        }
      }
    }

    public synchronized void start() {
      if (t != null) {
        return;
      }
      // A Thread cannot be restarted, so each start makes a new one; stop clears t to allow that.
      t = new Thread(this);
      t.setName("spooler.bcxom.info-job-event-listener.notification-producer");
      stopMe = false;
      t.start();
    }

    public synchronized void stop() {
      if (t != null) {
        stopMe = true;
        try {
          // The producer may be blocked in acquire or wait, where only an interrupt wakes it.
          t.interrupt();
        } catch (Exception e) {
          // do nothing
        }
        t = null;
      }
    }

  }

  /**
   * does actual sending of one notification to its callback,
   * scheduling a retry if the request failed temporarily
   */
  private final class NotificationTask implements Runnable {

    private final InfoJobNotification notification;

    public NotificationTask(InfoJobNotification aNotification) {
      notification = aNotification;
      log.trace("created notification task: [" + aNotification.getState() + "]: "
          + aNotification.getMessage());
    }

    @Override
    public void run() {
      JobLocator jobLocator = notification.getJobLocator();
      String callback = notification.getCallback();
      log.trace("notifying of infojob" + jobLocator + " from notification queue to '" + callback + "': ["
          + notification.getState() + "]: " + notification.getMessage());
      String payload = getGson().toJson(notification);
      String jobToken = notification.getPIN();
      PostMethod method = new PostMethod(callback);
      Boolean retry = false;
      try {
        if (jobToken != null) {
          method.setRequestHeader("X-BCXOM-JobToken", jobToken);
        }
        method.setRequestEntity(new StringRequestEntity(payload, "application/de.welreren.spooler.bcxom-v1+json", "UTF-8"));
        Integer resultCode = httpClient.executeMethod(method);
        log.trace("request result code[" + resultCode + "]");
        // Only 503 and 429 count as temporary; any other status, e.g. 500, ends delivery without a
        // retry.
        retry = (resultCode == 503) || (resultCode == 429);
      } catch (UnsupportedEncodingException e) {
        log.error("unsupported encoding[UTF-8], notification failed", e);
        return;
      } catch (HttpException e) {
        log.error("fatal HttpException, notification failed", e);
        return;
      } catch (IOException e) {
        // the request may be retried
        retry = true;
        // The finally block still runs and acts on retry being true; the two catches above return
        // with retry still false.
        return;
      } finally {
        if (retry) {
          int nextAttempt = notification.getNextAttempt();
          // With maxAttempts 3, a next attempt of 3 is rescheduled and 4 is dropped.
          if (nextAttempt > maxAttempts) {
            log.error("notification for infojob" + notification.getJobLocator()
                + " to '" + notification.getCallback()
                + "' has reached max attempts[" + maxAttempts + "], notification failed");
          } else {
            log.warn("notification for infojob" + notification.getJobLocator()
                + " to '" + notification.getCallback()
                + "' failed, scheduling attempt[" + nextAttempt + "/" + maxAttempts + "]");
            // Uses the same delay as the unthrottle below; both call notifyAll, so whichever runs
            // second lets the producer poll the retry.
            scheduler.schedule(
                () -> pushNotificationIfAbsent(notification),
                attemptsIntervalMs, TimeUnit.MILLISECONDS);
          }
        }
        // Runs after every attempt, so the job stays blocked for attemptsIntervalMs even after a
        // successful delivery.
        scheduler.schedule(() -> unthrottleJob(jobLocator),
            attemptsIntervalMs, TimeUnit.MILLISECONDS);
        // In finally so the connection is released on every path, including the early returns.
        method.releaseConnection();
      }
    }

  }
}

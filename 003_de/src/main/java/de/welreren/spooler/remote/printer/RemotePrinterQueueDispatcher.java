/*
 * Keeps a remote client's view of one printer's queue in step with the spooler. A dedicated thread
 * registers this object as a printer-manager and info-job listener, replies an "openPrinterQueue"
 * message and queues one add event per job locator in the returned queue snapshot. Listener
 * callbacks keep only events for this printer and append add, delete, move or update events to a
 * shared list. The service loop drains that list in order, turning each event into an
 * "updatePrinterQueue" message for messageService.reply, and waits on syncObj while the list is
 * empty. stop sets a flag and wakes the loop, whose exit runs tearDown; the next start joins that
 * stopped thread before launching a new one.
 */
package de.welreren.spooler.remote.printer;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerListenerInt;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.RemoteJobsMapper;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class RemotePrinterQueueDispatcher implements
    Runnable,
    PrinterManagerListenerInt,
    InfoJobEventListenerInt {

  private static final Logger log = Logger.getLogger("spooler.printer.queue-view");

  /**
   * After every this many lazily loaded snapshot jobs, sendEvent pauses before going on.
   */
  private static final int QUEUE_SNAPSHOT_LOADING_BUCKET_SIZE = 10;

  /**
   * Pause in milliseconds passed to Thread.sleep; with a bucket of 10, a 25-job snapshot sleeps
   * 100 ms after the 10th and after the 20th load.
   */
  private static final int QUEUE_SNAPSHOT_LOADING_TIMEOUT = 100;

  /**
   * Set by stop and cleared by start; serviceLoop and waitMe read it to end the loop or skip
   * waiting.
   */
  private boolean stopMe;

  /**
   * Monitor used only for wait and notify; waitMe checks the event list while holding it, so a
   * notifyMe issued after that check blocks until the loop is waiting and the wakeup is not lost.
   */
  private final Object syncObj;

  /**
   * The running service thread, or null when stopped; start creates a thread only while this is
   * null.
   */
  private Thread t;

  /**
   * Last stopped thread, joined by the next start before a new thread is created, so its tearDown
   * has finished first.
   */
  private Thread stoppedThread;
  
  /**
   * Counts lazy job loads in sendEvent that did not throw; reset to 0 whenever an add event
   * already carries its job.
   */
  private int queueSnapshotLoadingProgress;
  
  /**
   * FIFO of pending events, guarded by its own monitor; filled by callbacks and sendQueueSnapshot,
   * drained only through nextEvent.
   */
  private final LinkedList<QueueEvent> events;
  
  private final PrinterLocator printerLocator;
  
  private final RemoteMessageService messageService;
  
  private final RemotePrinterQueueManager queueManager;
  
  private final RemoteJobsMapper jobsMapper;
  
  /**
   * Starts no thread; start must be called to begin dispatching.
   */
  public RemotePrinterQueueDispatcher(
      final PrinterLocator aPrinterLocator,
      final RemoteMessageService aMessageService,
      final RemotePrinterQueueManager aQueueManager,
      final RemoteJobsMapper aJobsMapper) {
    this.printerLocator = aPrinterLocator;
    this.messageService = aMessageService;
    this.queueManager = aQueueManager;
    this.jobsMapper = aJobsMapper;
    this.events = new LinkedList<RemotePrinterQueueDispatcher.QueueEvent>();
    this.syncObj = new Object();
    this.queueSnapshotLoadingProgress = 0;
  }

  /**
   * Does nothing while a thread is running; synchronized with stop so that t and stoppedThread
   * change together.
   */
  public synchronized RemotePrinterQueueDispatcher start() {
    if (this.t == null) {
      awaitStoppedThread();
      this.t = new Thread(this);
      this.t.setName(RemotePrinterQueueDispatcher.class.getSimpleName() + "@" + this.t.hashCode());
      this.stopMe = false;
      this.t.start();
    }
    return this;
  }
  
  /**
   * Does not join the thread; it hands it to stoppedThread for the next start to await, and
   * notifyMe wakes a waiting loop so it sees stopMe.
   */
  public synchronized void stop() {
    if (this.t != null) {
      this.stopMe = true;
      this.stoppedThread = this.t;
      this.t = null;
      notifyMe();
    }
  }

  /**
   * Joins until the old thread is dead, retrying after each interrupt, then restores the interrupt
   * status; it skips the caller's own thread, since a thread joining itself would never return.
   */
  private void awaitStoppedThread() {
    final Thread old = this.stoppedThread;
    this.stoppedThread = null;
    if (old == null || old == Thread.currentThread()) return;
    boolean interrupted = false;
    while (old.isAlive()) {
      try {
        old.join();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }

  /**
   * Returns at once when stopping or events are pending, otherwise waits without timeout until
   * notifyMe.
   */
  private void waitMe() {
    synchronized (this.syncObj) {
      try {
        synchronized (this.events) {
          if (this.stopMe || !this.events.isEmpty()) {
            return;
          }
        }
        this.syncObj.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  private void notifyMe() {
    synchronized (this.syncObj) {
      this.syncObj.notifyAll();
    }
  }

  /**
   * tearDown runs even when setUp or the loop throws, so the queue is closed and both listeners
   * are removed on every exit.
   */
  @Override
  public void run() {
    try {
      setUp();
      serviceLoop();
    } catch (Throwable t) {
      log.error("error in remote-printer-queue-dispatcher", t);
    } finally {
      tearDown();
    }
  }

  /**
   * Runs on the caller's thread: it unregisters, discards pending events, then registers again and
   * resends a fresh snapshot; any failure stops the dispatcher.
   */
  public void restart() {
    try {
      getSpooler().getPrinterManager().removeListener(this);
      synchronized (this.events) {
        this.events.clear();
      }
      sendQueueSnapshot(getSpooler().getPrinterManager().addListenerWithQueueSnapshot(this.printerLocator, this));
      log.info("restarted printer-locator[" + this.printerLocator + "]");
    } catch (Throwable t) {
      log.error("error while restarting remote-printer-queue-dispatcher, stopping", t);
      stop();
    }
  }
  
  /**
   * The open message is replied here, before the loop sends any queued event.
   */
  private void setUp() throws Exception {
    getSpooler().getJobHandler().addInfoJobEventListener(this);
    sendQueueSnapshot(getSpooler().getPrinterManager().addListenerWithQueueSnapshot(this.printerLocator, this));
    log.info("started printer-locator[" + this.printerLocator + "]");
  }

  /**
   * The close message is replied after both listeners are removed.
   */
  private void tearDown() {
    this.queueManager.closeQueue(this.printerLocator);
    getSpooler().getJobHandler().removeInfoJobEventListener(this);
    getSpooler().getPrinterManager().removeListener(this);
    sendClosedQueueEvent();
    log.info("stopped printer-locator[" + this.printerLocator + "]");
  }
  
  private void serviceLoop() {
    while (!this.stopMe) {
      QueueEvent next;
      // Drains every pending event before waiting. An addEvent that arrives between the drain and
      // waitMe is seen by waitMe, which then does not wait.
      while (!this.stopMe && (next = nextEvent()) != null) {
        try {
          sendEvent(next);
        } catch (Throwable t) {
          log.error("can't send next event", t);
        }
      }
      // wait has no timeout, so once the queue is empty progress depends on a later addEvent or
      // stop calling notifyMe.
      waitMe();
    }
  }
  
  /**
   * Removes and returns the next pending queue event.
   * 
   * @return the next pending queue event or null if there is none.
   */
  public QueueEvent nextEvent() {
    synchronized (this.events) {
      return this.events.isEmpty() ? null : this.events.removeFirst();
    }
  }

  /**
   * notifyMe is called after the events lock is released, so the lock order is never events then
   * syncObj.
   */
  private void addEvent(final QueueEvent aEvent) {
    synchronized (this.events) {
      this.events.add(aEvent);
    }
    notifyMe();
  }

  /**
   * Builds one message per event; an ADD event without a job first loads it through the job
   * handler and throttles long snapshot loads.
   */
  private void sendEvent(final QueueEvent aQueueEvent) throws Exception {
    if (aQueueEvent == null) {
      log.error("skipping sending event - reason: null event");
      return;
    }

    final RemoteMessage message = new RemoteMessage()
        .withType("updatePrinterQueue")
        .with("printerLocator", this.printerLocator.getPrinterID());
    
    switch (aQueueEvent.getType()) {
      case ADD:
        final QueueAddEvent e = (QueueAddEvent) aQueueEvent;
        SpoolJob job = e.getJob();
        if (job == null) {
          // snapshot events carry only the locator, the job is loaded lazily
          try { 
            final JobHandlerInt jobHandler = getSpooler().getJobHandler();
            job = jobHandler.getJob(e.getJobLocator());
            ++this.queueSnapshotLoadingProgress;
          } catch (Throwable t) {
            log.error("can't to load job[" + e.getJobLocator() + "]", t);
          }
        } else {
          // A live add event restarts the bucket count, so throttling begins fresh with the next
          // snapshot.
          this.queueSnapshotLoadingProgress = 0;
        }
        // When the job stays null, the message is still replied, carrying only its type and
        // printerLocator.
        if (job == null) {
          log.warn("can't load job[" + e.getJobLocator() + "] defined in printer-queue[" + this.printerLocator + "] -> skipping this add-queue-event");
        } else {
          message
              .with("action", "added")
              .with("job", this.jobsMapper.mapJob(job));
        }
        // throttle snapshot loading after each bucket of loaded jobs
        if (this.queueSnapshotLoadingProgress > 0 && this.queueSnapshotLoadingProgress % QUEUE_SNAPSHOT_LOADING_BUCKET_SIZE == 0) {
          Thread.sleep(QUEUE_SNAPSHOT_LOADING_TIMEOUT);
        }
        break;
      case DELETE:
        final QueueDeleteEvent deleteEvent = (QueueDeleteEvent) aQueueEvent;
        message
            .with("action", "deleted")
            .with("jobLocator", deleteEvent.getJobLocator());
        break;
      case MOVE:
        final QueueMoveEvent moveEvent = (QueueMoveEvent) aQueueEvent;
        message
            .with("action", "index-updated")
            .with("oldIndex", moveEvent.getOldIndex())
            .with("newIndex", moveEvent.getNewIndex())
            .with("jobLocator", moveEvent.getJobLocator());
        break;
      case UPDATE:
        final QueueUpdateEvent updateEvent = (QueueUpdateEvent) aQueueEvent;
        message
            .with("action", "updated")
            .with("job", this.jobsMapper.mapJob(updateEvent.getJob()));
        break;
      default:
        throw new IllegalArgumentException("unknown queue event type [" + aQueueEvent.getType() + "]");
    }
    this.messageService.reply(message);
  }
  
  /**
   * Replies the open message before any of the snapshot's add events is queued; an empty
   * collection yields only the open message.
   */
  private void sendQueueSnapshot(final Collection<JobLocator> aJobLocators) throws Exception {
    this.messageService.reply(
        new RemoteMessage()
            .withType("openPrinterQueue")
            .with("printerLocator", this.printerLocator.getPrinterID())
            .withAction("opened"));
    for (JobLocator locator : aJobLocators) {
      addEvent(new QueueAddEvent(locator));
    }
  }

  private void sendClosedQueueEvent() {
    this.messageService.reply(
        new RemoteMessage()
            .withType("closePrinterQueue")
            .withAction("closed")
            .with("printerLocator", this.printerLocator.getPrinterID()));
  }

  /**
   * Printer creation, update and deletion are ignored; only job-level callbacks produce events.
   */
  @Override
  public void printerCreated(PrinterDescriptor aDescriptor) {
  }

  @Override
  public void printerUpdated(PrinterDescriptor aDescriptor) {
  }

  @Override
  public void printerDeleted(PrinterDescriptor aPrinterDescriptor) {
  }

  /**
   * The job is loaded here, so the add event carries it and resets the snapshot load counter; a
   * job that loads as null produces no event.
   */
  @Override
  public void jobAdded(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator) {
    if (!matchingPrinterDescriptor(aPrinterDescriptor)) return;
    final SpoolJob job = Spooler.getSpoolerInstance().getJobHandler().getJob(aJobLocator);
    if (job != null) {
      addEvent(new QueueAddEvent(job));
    }
  }

  @Override
  public void jobRemoved(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator) {
    if (!matchingPrinterDescriptor(aPrinterDescriptor)) return;
    addEvent(new QueueDeleteEvent(aJobLocator));
  }

  @Override
  public void jobIndexUpdated(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
    if (!matchingPrinterDescriptor(aPrinterDescriptor)) return;
    addEvent(new QueueMoveEvent(aJobLocator, aOldIndex, aNewIndex));
  }
  
  /**
   * Events for other printers are dropped by comparing locators with equals.
   */
  private boolean matchingPrinterDescriptor(final PrinterDescriptor aPrinterDescriptor) {
    return this.printerLocator.equals(aPrinterDescriptor.getPrinterLocator());
  }

  /**
   * Info-job creation, commit and deletion produce no queue event.
   */
  @Override
  public void infoJobCreated(InfoJob aInfoJob) {
  }

  @Override
  public void infoJobCommited(InfoJob aInfoJob) {
  }

  @Override
  public void infoJobDeleted(InfoJob aInfoJob) {
  }

  @Override
  public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
    notifyPrinterQueueOfJobUpdated(aJob);
  }

  @Override
  public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) {
    notifyPrinterQueueOfJobUpdated(aJob);
  }
  
  /**
   * InfoJobs are skipped; for other jobs the PRINTER_LOCATOR variable is parsed and compared with
   * this printer, and a match queues an update event. A parse failure is caught and logged, so a
   * job with a bad variable never breaks the callback.
   */
  private void notifyPrinterQueueOfJobUpdated(final SpoolJob aJob) {
    if (aJob == null) {
      log.error("job can't be null -> ignoring notifying queue for printer [" + this.printerLocator + "] of null job update");
      return;
    }
    if (aJob instanceof InfoJob) return;
    try {
      if (this.printerLocator.equals(createPrinterLocator(aJob.getVar("PRINTER_LOCATOR")))) {
        addEvent(new QueueUpdateEvent(aJob));
      }
    } catch (Throwable t) {
      log.error("can't process 'spool job state updated' event. job-locator: " + aJob.getJobLocator(), t);
    }
  }

  /**
   * A null key gives null; "42" gives new PrinterLocator(42); "abc" throws
   * IllegalArgumentException naming the bad key.
   */
  private PrinterLocator createPrinterLocator(final String aLocatorKey) throws Exception {
    if (aLocatorKey == null) return null;
    try {
      return new PrinterLocator(Long.parseLong(aLocatorKey));
    } catch (Throwable t) {
      throw new IllegalArgumentException("incorrect printer-locator [" + aLocatorKey + "]");
    } 
  }
  
  private SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  /**
   * The type tag picks the branch in sendEvent's switch and with it the subclass to cast to.
   */
  private static abstract class QueueEvent {

    private final Type eventType;
    
    public QueueEvent(final Type aEventType) {
      this.eventType = aEventType;
    }

    public Type getType() {
      return this.eventType;
    }

    public enum Type {
      ADD,
      MOVE,
      UPDATE,
      DELETE
    }
  }
  
  /**
   * Has two forms: a live event holding its job, and a snapshot event holding only the locator,
   * with the job left null for lazy loading.
   */
  private static class QueueAddEvent extends QueueEvent {

    private final JobLocator locator;
    
    private final SpoolJob job;

    /**
     * aJob must be non-null, because its locator is read here.
     */
    public QueueAddEvent(SpoolJob aJob) {
      super(Type.ADD);
      this.job = aJob;
      this.locator = aJob.getJobLocator();
    }

    public QueueAddEvent(JobLocator aLocator) {
      super(Type.ADD);
      this.job = null;
      this.locator = aLocator;
    }

    public JobLocator getJobLocator() {
      return this.locator;
    }

    public SpoolJob getJob() {
      return this.job;
    }
    
  }
  
  /**
   * Carries the changed job, which sendEvent maps into the message.
   */
  private static class QueueUpdateEvent extends QueueEvent {

    private final SpoolJob job;

    public QueueUpdateEvent(SpoolJob aJob) {
      super(Type.UPDATE);
      this.job = aJob;
    }
    
    public SpoolJob getJob() {
      return this.job;
    }

  }

  /**
   * Carries both queue positions so the client can move the job from oldIndex to newIndex.
   */
  private static class QueueMoveEvent extends QueueEvent {

    private final JobLocator jobLocator;

    private final int oldIndex;
    
    private final int newIndex;

    public QueueMoveEvent(JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
      super(Type.MOVE);
      this.jobLocator = aJobLocator;
      this.oldIndex = aOldIndex;
      this.newIndex = aNewIndex;
    }
    
    public int getOldIndex() {
      return this.oldIndex;
    }
    
    public int getNewIndex() {
      return this.newIndex;
    }

    public JobLocator getJobLocator() {
      return this.jobLocator;
    }

  }

  /**
   * Carries only the locator, as a deleted job is not loaded.
   */
  private static class QueueDeleteEvent extends QueueEvent {

    private final JobLocator jobLocator;

    public QueueDeleteEvent(JobLocator aJobLocator) {
      super(Type.DELETE);
      this.jobLocator = aJobLocator;
    }

    public JobLocator getJobLocator() {
      return this.jobLocator;
    }

  }

}

/*
 * Keeps a live, in-memory list of job locators that an optional legacy client filter accepts.
 * start spawns a worker thread that registers as a job event listener and queues a full refresh: a
 * start marker, one create event per existing job, then a stop marker. The worker then drains the
 * queue, re-matching each created or updated job and dropping deleted or no-longer-matching ones
 * from a RAM DAO sorted by locator. Listener callbacks only enqueue, so matching happens on the
 * worker thread. setID and setFactory must precede start.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class JobFilter implements Serializable, Runnable, InfoJobEventListenerInt {
	
	/**
	 * Assigned only in start, so run, setUp and tearDown depend on start having set it.
	 */
	private Logger log;
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String descriptor;
	private final Date created;
	private Date expires;
	/**
	 * In milliseconds; protract called at time t sets expires to t + 60000.
	 */
	private long protractTime = 60 * 1000;
	private final JobFilterEntryDAO dao;
	private JobFilterStatus status;
	
	private SpoolerFactory factory;
	
	private Thread thread;
	
	/**
	 * Checked by the loop only between events, so stop takes effect after the current event or the
	 * 200 ms sleep.
	 */
	private boolean stopMe;
	
	/**
	 * Guarded by its own monitor: spooler threads push into it through the listener callbacks, and
	 * the worker polls from it.
	 */
	private final LinkedList<JobFilterEvent> queue;
	
	private ClientFilter legacyFilter;
	
	public JobFilter() {
		status = JobFilterStatus.NEW;
		created = new Date();
		dao = new JobFilterEntryRAMDAO(new JobFilterEntryLocatorComparator());
		queue = new LinkedList<JobFilterEvent>();
	}

	
	public synchronized void start() throws Exception {
		log = Logger.getLogger("spooler.ws.job-filter-"+id);
		// The thread field is never cleared, so a filter cannot be started a second time, even
		// after it has stopped.
		if (thread != null) {
			throw new RuntimeException("already started");
		}
		thread = new Thread(this);
		// name includes the thread's hashcode
		thread.setName("job-filter-"+id+"@"+thread.hashCode());
		stopMe = false;
		thread.start();
	}
	
	public synchronized void stop() {
		stopMe = true;
	}
	
	public JobFilter protract() {
		expires = new Date(System.currentTimeMillis()+protractTime);
		return this;
	}
	
	private void setUp() throws Exception {
		// The listener is registered before the refresh, but scheduleRefresh clears the queue, so
		// events pushed in between are dropped; the refresh's create events cover those jobs
		// anyway.
		factory.getSpooler().getJobHandler().addInfoJobEventListener(JobFilter.this);
		status = JobFilterStatus.NEW;
		protract();
		scheduleRefresh();
		log.info("started");
	}
	
	private void tearDown() {
		factory.getSpooler().getJobHandler().removeInfoJobEventListener(this);
		status = JobFilterStatus.TERMINATED;
		log.info("stopped");
	}
	
	@Override
	public void run() {
		try {
			setUp();
			doRun();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Runs even when setUp or doRun throws, so the listener is always unregistered and the
			// status ends as TERMINATED.
			tearDown();
		}
	}
	
	/**
	 * Returns null for a job with no filterable view or one the legacy filter rejects; with no
	 * legacy filter, every existing job matches. Entries carry no ordering token.
	 */
	private JobFilterEntry match(JobLocator aLocator) throws Exception {
		FilterableInt job = factory.getSpooler().getJobHandler().getJobViewFilterable(aLocator);
		if (job != null) {
			if (legacyFilter == null || legacyFilter.accept(job)) {
				return new JobFilterEntry(aLocator, null);
			}
		}
		return null;
	}

	public List<JobLocator> selectAll() throws Exception {
		return dao.selectAll();
	}
	
	public List<JobLocator> selectByRange(int aOffset, int aLimit) throws Exception {
		return dao.selectByRange(aOffset, aLimit);
	}
	
	public int size() throws Exception {
		return dao.count();
	}
	
	/**
	 * A created or updated job that matches is put into the dao, one that does not match is
	 * removed from it; a deleted job is removed. Processing start and stop set the status.
	 */
	private void onEvent(JobFilterEvent aEvent) {
		try {
			switch(aEvent.event) {
			case JobFilterEvent.JOB_CREATE:
			case JobFilterEvent.JOB_UPDATE:
				JobFilterEntry entry = match(aEvent.locator);
				if (entry != null) {
					dao.insertOrUpdate(entry);
				} else {
					dao.deleteOrIgnore(aEvent.locator);
				}
				break;

			case JobFilterEvent.JOB_DELETE:
				dao.deleteOrIgnore(aEvent.locator);
				break;

			case JobFilterEvent.FILTER_PROCESSING_START:
				status = JobFilterStatus.PROCESSING;
				break;
			
			case JobFilterEvent.FILTER_PROCESSING_STOP:
				status = JobFilterStatus.COMPLETE;
				break;

			default:
				log.error("unknown event-type: "+aEvent.event);
			}
		} catch (Exception e) {
			log.error("can't handle job-filter-event", e);
		}
	}

	private void doRun() throws Exception {
		while (!stopMe) {
			JobFilterEvent event = poll();
			if (event != null) {
				onEvent(event);
			} else {
				// Idle polling: with an empty queue, the worker checks again at most every 200 ms.
				Thread.sleep(200);
			}
		}
	}

	private JobFilterEvent poll() {
		JobFilterEvent event;
		synchronized(queue) {
			event = queue.pollFirst();
		}
		return event;
	}

	private void push(JobFilterEvent aEvent) {
		synchronized(queue) {
			queue.add(aEvent);
		}
	}
	
	/**
	 * Discards pending events and queues the start marker, a create event for each job currently
	 * known, and the stop marker. The status becomes PROCESSING and then COMPLETE as the worker
	 * reaches those markers. The queue lock is held while the locators are fetched, so listener
	 * pushes wait until the snapshot is queued.
	 */
	public void scheduleRefresh() throws Exception {
		synchronized(queue) {
			queue.clear();
			queue.add(new JobFilterEvent(JobFilterEvent.FILTER_PROCESSING_START, null));
			for(JobLocator next: (List<JobLocator>) factory.getSpooler().getJobHandler().getJobLocators()) {
				queue.add(new JobFilterEvent(JobFilterEvent.JOB_CREATE, next));
			}
			queue.add(new JobFilterEvent(JobFilterEvent.FILTER_PROCESSING_STOP, null));
		}
	}
	
	@Override
	public void infoJobCreated(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_CREATE, aInfoJob.getJobLocator()));
	}
	
	@Override
	public void infoJobCommited(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}

	@Override
	public void infoJobDeleted(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_DELETE, aInfoJob.getJobLocator()));
	}

	/**
	 * Commits, updates and state changes are all handled alike, as a re-match of the job.
	 */
	@Override
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}
	
	@Override
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) {
		push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}
	
	public String getID() {
		return id;
	}
	
	public void setID(String aID) {
		id = aID;
	}
	
	public void setDescriptor(String aDescriptor) {
		descriptor = aDescriptor;
	}
	
	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}
	
	public void setLegacyFilter(ClientFilter aLegacyFilter) {
		legacyFilter = aLegacyFilter;
	}
	
	public JobFilterStatus getStatus() {
		return status;
	}
	
	public String getDescriptor() {
		return descriptor;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public Date getExpires() {
		return expires;
	}

	/**
	 * Integer codes for queued work. onEvent handles only the create, update and delete codes and
	 * the two processing markers; any other code is logged as unknown.
	 */
	public static class JobFilterEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public static final int JOB_CREATE = 4;
		public static final int JOB_UPDATE = 8;
		public static final int JOB_DELETE = 16;
		
		public static final int FILTER_CREATED = 20;
		public static final int FILTER_PROCESSING_START = 24;
		public static final int FILTER_PROCESSING_STOP = 28;
		public static final int FILTER_TERMINATED = 32;
		
		public final int event;
		public final JobLocator locator;
		
		public JobFilterEvent(int aEvent, JobLocator aLocator) {
			event = aEvent;
			locator = aLocator;
		}
		
		public boolean isUpdate() {
			return JOB_UPDATE == event;
		}
	}

}

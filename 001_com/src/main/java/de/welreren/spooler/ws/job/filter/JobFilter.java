/*
 * Keeps a live, filtered list of the spooler's jobs and updates it on a worker thread of its own.
 * The job handler's listener callbacks push events onto a shared queue. The worker polls that
 * queue, checks each locator against the optional legacy filter, updates the entry DAO, and passes
 * the DAO's change result to the dispatcher. start() needs id, factory and dispatcher set first,
 * because setUp registers the listener, reports FILTER_CREATED and schedules a full refresh.
 * Status moves from NEW to PROCESSING during a refresh, to COMPLETE after it, and to TERMINATED
 * once the thread ends.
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
	 * Named after the filter id and assigned in start(), so it stays null until start() runs.
	 */
	private Logger log;
	
	private static final long serialVersionUID = 1L;
	
	
	private String id;
	private String descriptor;
	private Date created;
	private Date expires;
	/**
	 * 60 000 ms; each protract() sets expires to now plus this value.
	 */
	private long protractTime = 60 * 1000;
	
	/**
	 * Holds the matching entries; reset at each refresh start and filled by the queued create
	 * events.
	 */
	private JobFilterEntryDAO dao;
	
	private JobFilterStatus status = JobFilterStatus.NEW;
	
	private SpoolerFactory factory;
	
	private Thread thread;
	/**
	 * Set by stop(); the worker loop checks it before each poll, so the thread finishes its
	 * current event or sleep first.
	 */
	private boolean stopMe;
	
	/**
	 * Shared by the listener callbacks on other threads and the worker; every access locks on the
	 * list itself.
	 */
	private LinkedList<JobFilterEvent> queue;
	
	/**
	 * When null, every job the handler can still find is accepted.
	 */
	private ClientFilter legacyFilter;
	
	private JobFilterServiceUpdateDispatcher dispatcher;
	
	/**
	 * Immutable pair of an event code and a locator; the filter lifecycle events carry a null
	 * locator.
	 */
	public static class JobFilterEvent implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public final static int JOB_CREATE               = 0x04;
		public final static int JOB_UPDATE               = 0x08;
		public final static int JOB_DELETE               = 0x10;
		
		/**
		 * onEvent and JobFilterRequest switch on these codes, so they must stay distinct from the
		 * job codes above.
		 */
		public final static int FILTER_CREATED           = 0x14;
		public final static int FILTER_PROCESSING_START  = 0x18;
		public final static int FILTER_PROCESSING_STOP   = 0x1C;
		public final static int FILTER_TERMINATED        = 0x20;
		
		public final int event;
		public final JobLocator locator;
		
		public JobFilterEvent(int aEvent, JobLocator aLocator) {
			event = aEvent;
			locator = aLocator;
		}
		
		/**
		 * True only for JOB_UPDATE, so a JOB_CREATE event does not count as an update.
		 */
		public boolean isUpdate() {
			return JOB_UPDATE == event;
		}
		
	}
	
	/**
	 * Only the creation time, the DAO and the queue are set here; the setters must supply the rest
	 * before start().
	 */
	public JobFilter() {
		created = new Date();
		dao = new JobFilterEntryRAMDAO(new JobFilterEntryLocatorComparator());
		queue = new LinkedList<>();
		
	}
	
	/**
	 * thread is never cleared, so a filter that has stopped cannot be started again.
	 */
	public synchronized void start() throws Exception {
		log = Logger.getLogger("spooler.ws.job-filter-" + id);
		if (thread != null) {
			// TODO -> sprechende exception klasse
			throw new RuntimeException("already started");
		}
		thread = new Thread(this);
		thread.setName("job-filter-" + id + "@" + thread.hashCode());
		// Cleared before the thread starts, so the loop does not exit at once.
		stopMe = false;
		
		thread.start();
	}
	
	/**
	 * Only raises the flag; tearDown runs later on the worker thread, up to about 200 ms later
	 * when the queue is empty.
	 */
	public synchronized void stop() {
		stopMe = true;
	}
	
	/**
	 * Returns this so that callers can extend the expiry and use the filter in one expression.
	 */
	public JobFilter protract() {
		expires = new Date(System.currentTimeMillis() + protractTime);
		return this;
	}
	
	/**
	 * The listener is registered before the refresh; events it pushes before then are dropped by
	 * the refresh's queue.clear(), and later events queue behind the refresh's stop marker.
	 */
	private void setUp() throws Exception {
		factory.getSpooler().getJobHandler().addInfoJobEventListener(this);
		
		status = JobFilterStatus.NEW;
		onFilterChange(new JobFilterEvent(JobFilterEvent.FILTER_CREATED, null));
		
		protract();
		
		scheduleRefresh();
		
		log.info("started");
	}
	
	/**
	 * Reached from run()'s finally block, so FILTER_TERMINATED is reported even when setUp or the
	 * loop throws.
	 */
	private void tearDown() {
		factory.getSpooler().getJobHandler().removeInfoJobEventListener(this);
		status = JobFilterStatus.TERMINATED;
		onFilterChange(new JobFilterEvent(JobFilterEvent.FILTER_TERMINATED, null));
		log.info("stopped");
	}

	/**
	 * Body of the worker thread; exceptions are logged here and never leave the thread.
	 */
	public void run() {
		try {
			setUp(); this.doRun(); 
		} catch (Exception e) { 
			log.error(e.getMessage(), e); 
		} finally {
			tearDown();
		}
	}
	
	private void onFilterChange(JobFilterEvent aEvent) {
		dispatcher.onFilterUpdated(this, aEvent);
	}

	/**
	 * Maps DAO result codes to dispatcher calls: 8 means added, 16 updated, 20 deleted, and 24 is
	 * reported as a filter change; any other code dispatches nothing.
	 */
	private void onDAOChange(int aChangeResult, JobFilterEvent aEvent) {
		// change results as returned by the dao
		switch (aChangeResult) {
			case 8:  dispatcher.onEntryAdded(this, aEvent); break;
			case 16: dispatcher.onEntryUpdated(this, aEvent); break;
			case 20: dispatcher.onEntryDeleted(this, aEvent); break;
			case 24: onFilterChange(aEvent); break;
		}
	}

	/**
	 * A job the handler no longer returns yields null, the same as a rejected job, so the caller
	 * treats both as a removal.
	 */
	private JobFilterEntry match(JobLocator aLocator) throws Exception {
		FilterableInt job = factory.getSpooler().getJobHandler().getJobViewFilterable(aLocator);
		if (job != null && (legacyFilter == null || legacyFilter.accept(job))) {
			return new JobFilterEntry(aLocator, null);
		} else {
			return null;
		}
	}
	
	/**
	 * Handles both create and update: a job that no longer matches is deleted or ignored. The
	 * initial 4 is always overwritten by one of the two branches.
	 */
	private void onUpdate(JobFilterEvent aEvent) throws Exception {
		int result = 4;
		
		JobFilterEntry e = this.match(aEvent.locator);
		if (e != null) {
			result = dao.insertOrUpdate(e);
		} else {
			result = dao.deleteOrIgnore(aEvent.locator);
		}
		this.onDAOChange(result, aEvent);
	}
	
	private void onDelete(JobFilterEvent aEvent) throws Exception {
		this.onDAOChange(dao.deleteOrIgnore(aEvent.locator), aEvent);
	}
	
	/**
	 * The DAO reset result goes through onDAOChange, so a result of 24 reaches the dispatcher as a
	 * filter change.
	 */
	private void onProcessingStart(JobFilterEvent aEvent) throws Exception {
		// if something fails for starting the refresh or rebuild processing to reset the return-values
		// like total number of rows and so one 
		this.status = JobFilterStatus.PROCESSING;
		this.onDAOChange(dao.reset(), aEvent);
	}
	
	public List<JobLocator> selectAll() throws Exception {
		return dao.selectAll();
	}
	
	/**
	 * Offset and limit go to the DAO unchanged; the caller's thread reads the DAO while the worker
	 * writes it.
	 */
	public List<JobLocator> selectByRange(int aOffset, int aLimit) throws Exception {
		return dao.selectByRange(aOffset, aLimit);
	}
	
	public int size() throws Exception {
		return dao.count();
	}
	
	/**
	 * Reports the stop marker straight to the dispatcher, without touching the DAO.
	 */
	private void onProcessingStop(JobFilterEvent aEvent) throws Exception {
		this.status = JobFilterStatus.COMPLETE;
		this.onFilterChange(aEvent);
	}
	
	/**
	 * A failing event is logged and skipped, so one bad event does not stop the loop.
	 */
	private void onEvent(JobFilterEvent aEvent) {
		try {
			switch (aEvent.event) {
				case JobFilterEvent.JOB_CREATE:                this.onUpdate(aEvent); break;
				case JobFilterEvent.JOB_UPDATE:                this.onUpdate(aEvent); break;
				case JobFilterEvent.JOB_DELETE:                this.onDelete(aEvent); break;
				case JobFilterEvent.FILTER_PROCESSING_START:   this.onProcessingStart(aEvent); break;
				case JobFilterEvent.FILTER_PROCESSING_STOP:    this.onProcessingStop(aEvent); break;
				default:
					log.error("unknown event-type: " + aEvent.event);
					break;
			};
		} catch (Exception e) {
			log.error("can't handle job-filter-event", e);
		}
	}
	
	/**
	 * Sleeps 200 ms when idle; an interrupt during the sleep ends the loop through run()'s catch.
	 */
	private void doRun() throws Exception {
		while (!stopMe) {
			JobFilterEvent event = this.poll();
			if (event != null) {
				this.onEvent(event);
			} else {
				Thread.sleep(200);
			}
		}
	}

	/**
	 * pollFirst returns null on an empty queue, which makes doRun sleep.
	 */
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
	 * The whole batch is built under one lock, so the worker sees it as a unit. For 3 jobs the
	 * queue becomes START, CREATE, CREATE, CREATE, STOP, and any pending events are dropped.
	 */
	public void scheduleRefresh() throws Exception {
		synchronized(queue) {
			queue.clear();
			queue.add(new JobFilterEvent(JobFilterEvent.FILTER_PROCESSING_START, null));
			for (JobLocator next : (List<JobLocator>) factory.getSpooler().getJobHandler().getJobLocators()) {
				queue.add(new JobFilterEvent(JobFilterEvent.JOB_CREATE, next));
			}
			queue.add(new JobFilterEvent(JobFilterEvent.FILTER_PROCESSING_STOP, null));
		}
	}
	
	/**
	 * Throws on every call, so time events must not be delivered to this listener.
	 */
	public void onTimeUpdated(Date aCurrentTime) {
		throw new RuntimeException("unsupported method call");
	}

	/**
	 * The callbacks run on the notifying thread and only enqueue; commits, updates and state
	 * changes all become JOB_UPDATE.
	 */
	public void infoJobCreated(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_CREATE, aInfoJob.getJobLocator()));
	}

	public void infoJobCommited(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}

	public void infoJobDeleted(InfoJob aInfoJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_DELETE, aInfoJob.getJobLocator()));
	}

	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
		push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}

	public void infoJobStateUpdated(
			InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState
			) {
	    push(new JobFilterEvent(JobFilterEvent.JOB_UPDATE, aInfoJob.getJobLocator()));
	}

	public String getID() {
		return this.id;
	}

	public void setID(String aID) {
		this.id = aID;
	}

	public void setDescriptor(String aDescriptor) {
		this.descriptor = aDescriptor;
	}

	public void setFactory(SpoolerFactory aFactory) {
		this.factory = aFactory;
	}

	public void setLegacyFilter(ClientFilter aLegacyFilter) {
		this.legacyFilter = aLegacyFilter;
	}

	public JobFilterStatus getStatus() {
		return this.status;
	}

	public String getDescriptor() {
		return this.descriptor;
	}

	public Date getCreated() {
		return created;
	}

	public Date getExpires() {
		return expires;
	}

	public void setDispatcher(JobFilterServiceUpdateDispatcher aDispatcher) {
		this.dispatcher = aDispatcher;
	}

}

/*
 * Makes a queue of index events durable by wrapping an in-memory RAMIndexEventQueue as a Prevayler
 * prevalent system. Changes go through serializable transactions (AddEvent_TX, ClearQueue_TX) so
 * that Prevayler journals them, while peek reads the in-memory queue directly. setFactory must be
 * called before start, and start before any queue call, because start opens the Prevayler and
 * schedules snapshots on the spooler's system timer. stop cancels that schedule, takes a final
 * snapshot and closes the Prevayler.
 */
package de.welreren.spooler.ws.search.prevayler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.PrevaylerFactoryProvider;
import de.welreren.spooler.ws.search.IndexEvent;
import de.welreren.spooler.ws.search.IndexEventBatch;
import de.welreren.spooler.ws.search.IndexEventQueue;
import de.welreren.spooler.ws.search.SearchServiceException;
import de.welreren.spooler.ws.search.ram.RAMIndexEventQueue;
import de.welreren.util.PrevaylerUtil;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.util.Cancellable;

/**
 * Prevayler based event queue.
 * 
 */
public class PrevaylerIndexEventQueue implements IndexEventQueue {

	private static final Logger log = Logger.getLogger("spooler.ws.search.prevayler-index-queue");

	private String prevaylerBase = "data/index/queue";

	private Prevayler<RAMIndexEventQueue> prevayler;
	private Cancellable snapshotScheduler;
	private IndexEventQueue queue;
	private SpoolerFactory factory;

	public PrevaylerIndexEventQueue() {
	}

	/**
	 * Base directory for prevayler data. 
	 * 
	 * @param aPrevaylerBase
	 * 		prevayler base directory
	 */
	public void setPrevaylerBase(String aPrevaylerBase) {
		prevaylerBase = aPrevaylerBase;
	}

	/**
	 * Set <code>SpoolerFactory</code> to access spooler internal 
	 * services.
	 * 
	 * @param aFactory
	 * 		spooler factory
	 */
	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

	public void start() throws Exception {
		// The prevalent system returned here is the object the transactions act on, so peek sees
		// the effect of each executed transaction.
		this.prevayler = getPrevaylerFactory().create();
		this.queue =  prevayler.prevalentSystem();
		// snapshot every 10 minutes
		this.snapshotScheduler = PrevaylerUtil.scheduleSnapshotTask(
			factory.getSpooler().getSystemTimer(),
			10 * 60 * 1000L, prevayler, prevaylerBase);
		log.info("started");
	}

	public void stop() {
		// The null checks let stop be called when start failed part way or never ran.
		if (this.snapshotScheduler != null) {
			this.snapshotScheduler.cancel();
		}
		if (this.prevayler != null) {
			try {
				// Snapshot before close, so the next start can load state from it instead of
				// replaying the journal written since the last scheduled snapshot.
				this.prevayler.takeSnapshot();
				this.prevayler.close();
			}	catch (Exception e) {
				log.error("can't close prevayler", e);
			}
		}
		log.info("stopped");
	}

	protected PrevaylerFactory<RAMIndexEventQueue> getPrevaylerFactory() {
		return PrevaylerFactoryProvider.getFactory(new RAMIndexEventQueue(), 
			prevaylerBase, 300L);
	}

	public void add(IndexEvent aEvent) throws SearchServiceException {
		try {
			prevayler.execute(new AddEvent_TX(aEvent));
		} catch (SearchServiceException e) {
			throw e;
		}	catch (Exception e) {
			throw new SearchServiceException("can not add event to the queue", e);
		}
	}
	
	public void remove(IndexEventBatch aBatch) throws SearchServiceException {
		throw new SearchServiceException("unimplemented method call");
	}

	/**
	 * No transaction is used here because peek does not change state and so leaves nothing to
	 * journal.
	 */
	public IndexEventBatch peek(int aEventsNumber) throws SearchServiceException {
		return queue.peek(aEventsNumber);
	}

	public void clear() throws SearchServiceException {
		try {
			prevayler.execute(new ClearQueue_TX());
		} catch (SearchServiceException e) {
			throw e;
		}	catch (Exception e) {
			throw new SearchServiceException("can not clear queue", e);
		}
	}
}

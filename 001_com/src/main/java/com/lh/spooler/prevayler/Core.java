/*
 * Holds the spooler's prevalent state: a store of core items, each pairing a job locator with an
 * input-interface job ID, plus queues of job locators keyed by queue name. Transactions in this
 * package cast the prevalent system to Core and call its methods. Every method but the
 * cached-query getter synchronizes on the instance. A job is added as an item and then placed in
 * at most one queue through addToQueue. After that it is activated, passivated, completed or
 * removed through query objects that the queue DAO hands to its registered processors.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import de.welreren.spooler.core.query.ActivateInfoJob_Query;
import de.welreren.spooler.core.query.ActivateNextInfoJob_Query;
import de.welreren.spooler.core.query.GetActivatedQueueItems_Query;
import de.welreren.spooler.core.query.GetInfoJobsToResumeExecution_Query;
import de.welreren.spooler.core.query.PassivateInfoJob_Query;
import de.welreren.spooler.core.query.processor.ActivateInfoJob_Processor;
import de.welreren.spooler.core.query.processor.ActivateNextInfoJob_Processor;
import de.welreren.spooler.core.query.processor.GetActivatedQueueItems_Processor;
import de.welreren.spooler.core.query.processor.GetInfoJobsToResumeExecution_Processor;
import de.welreren.spooler.core.query.processor.PassivateInfoJob_Processor;
import de.welreren.spooler.dao.core.CoreItem;
import de.welreren.spooler.dao.core.ram.RAMCoreItemDAO;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Core implements Serializable {
	private static final long serialVersionUID = 0;

	private RAMQueueDAO infoJobQueueDAO;
	private RAMCoreItemDAO coreDAO;

	public Core() {
		super();
		coreDAO = new RAMCoreItemDAO();
		// The queue DAO is an anonymous subclass so that it can supply the five processors, keyed
		// by query class, that its execute calls work with.
		infoJobQueueDAO = new RAMQueueDAO () {

			private static final long serialVersionUID = -3328916116666815178L;

			protected Map getProcessors() {
				// The processor map is built on the first call and reused after that.
				if (processors == null) {
					processors = new HashMap();
					processors.put(ActivateNextInfoJob_Query.class, new ActivateNextInfoJob_Processor());
					processors.put(PassivateInfoJob_Query.class, new PassivateInfoJob_Processor());
					processors.put(ActivateInfoJob_Query.class, new ActivateInfoJob_Processor());
					processors.put(GetInfoJobsToResumeExecution_Query.class, new GetInfoJobsToResumeExecution_Processor());
					processors.put(GetActivatedQueueItems_Query.class, new GetActivatedQueueItems_Processor());
				}
				return processors;
			}
			
		};
	}

	/**
	 * This field is transient, so it is not saved with the Core. The getter recreates it on first
	 * use after deserialization.
	 */
	private transient ActivateNextInfoJob_Query activateNextInfoJobQuery;
	public ActivateNextInfoJob_Query getActivateNextInfoJobQuery() {
		if (activateNextInfoJobQuery == null) {
			activateNextInfoJobQuery = new ActivateNextInfoJob_Query("SYSTEM");
		}
		return activateNextInfoJobQuery;
	}

	/**
	 * Swaps in both DAOs of another Core under this instance's lock, so code holding a reference
	 * to this object sees the new state.
	 */
	public void init(Core newInstance) {
		synchronized (this) {
			this.coreDAO = newInstance.coreDAO;
			this.infoJobQueueDAO = newInstance.infoJobQueueDAO;
		}
	}

	public boolean contains(JobLocator aJobLocator) throws Exception {
		synchronized (this) {
			return coreDAO.findByJobLocator(aJobLocator) != null;
		}
	}

	public void add(JobLocator aJobLocator, InputInterfaceJobID aInterfaceJobID) throws Exception {
		synchronized (this) {
			coreDAO.add(new CoreItem(aJobLocator, aInterfaceJobID));
		}
	}

	public void addToQueue(JobLocator aJobLocator, String aQueueName) throws Exception {
		synchronized (this) {
			// The item must exist and must not be queued yet. Its queue name is set before the
			// locator is queued, so a second call for the same locator throws instead of queueing
			// it twice.
			CoreItem item = coreDAO.findByJobLocator(aJobLocator);
			if (item == null) {
				throw new RuntimeException("can't find core-item with job-locator: " + aJobLocator);
			}
			if (item.getQueueName() != null) {
				throw new RuntimeException("core-item queue-name already defined: " + item);
			}
			item.setQueueName(aQueueName);
			infoJobQueueDAO.add(item.getQueueName(), item.getJobLocator());
		}
	}

	public void remove(JobLocator aJobLocator) throws Exception {
		synchronized (this) {
			// An unknown locator is ignored. The queue entry is removed only when the item was
			// queued.
			CoreItem item = coreDAO.findByJobLocator(aJobLocator);
			if (item != null) {
				coreDAO.remove(item.getJobLocator());
				if (item.getQueueName() != null) {
					infoJobQueueDAO.remove(item.getQueueName(), item.getJobLocator());
				}
			}
		}
	}

	public int size() throws Exception {
		synchronized (this) {
			return coreDAO.size();
		}
	}

	public JobLocator activateNextInfoJob() throws Exception {
		synchronized (this) {
			// Reuses one cached query object, while the other queue operations build a new query
			// on each call.
			return (JobLocator) infoJobQueueDAO.execute(getActivateNextInfoJobQuery());
		}
	}

	public void activateInfoJob(JobLocator aLocator, String aQueueName) throws Exception {
		synchronized (this) {
			infoJobQueueDAO.execute(new ActivateInfoJob_Query(aLocator, aQueueName));
		}
	}

	public void passivateInfoJob(JobLocator aLocator, String aQueueName) throws Exception {
		synchronized (this) {
			infoJobQueueDAO.execute(new PassivateInfoJob_Query(aLocator, aQueueName));
		}
	}

	public void passivateRepeatedInfoJob(JobLocator aLocator) throws Exception {
		synchronized (this) {
			// Takes the queue name from the stored item, so callers supply only the locator. It
			// fails if the item is missing or was never queued.
			CoreItem item = coreDAO.findByJobLocator(aLocator);
			if (item == null) {
				throw new RuntimeException("can't find core-item with job-locator: " + aLocator);
			}
			if (item.getQueueName() == null) {
				throw new RuntimeException("core-item queue-name is not defined: " + item);
			}
			infoJobQueueDAO.execute(new PassivateInfoJob_Query(item.getJobLocator(), item.getQueueName()));
		}
	}

	public List<InfoJobQueueItem> getActivatedInfoJobQueueItems() throws Exception {
		synchronized (this) {
			return (List) infoJobQueueDAO.execute(GetActivatedQueueItems_Query.INSTANCE);
		}
	}

	public void setInfoJobComplete(JobLocator aLocator, String aQueueName) throws Exception {
		synchronized (this) {
			// Removes the locator from its queue only. The core item stays in coreDAO until remove
			// is called.
			infoJobQueueDAO.remove(aQueueName, aLocator);
		}
	}

	public Collection getInfoJobLocatorsToResumeExecution() throws Exception {
		synchronized (this) {
			return (Collection) infoJobQueueDAO.execute(new GetInfoJobsToResumeExecution_Query());
		}
	}
	
	/**
	 * Returns null when no item has this interface job ID.
	 */
	public JobLocator getJobLocator(InputInterfaceJobID aInterfaceJobID) throws Exception {
		synchronized (this) {
			CoreItem item = coreDAO.findByInputInterfaceJobID(aInterfaceJobID);
			return item != null ? item.getJobLocator() : null;
		}
	}

	public List getJobLocators() throws Exception {
		synchronized (this) {
			// Collects the locators into a new list while holding the lock, so the caller does not
			// iterate the DAO itself.
			List result = new ArrayList();
			for (Iterator it = coreDAO.iterate().iterator(); it.hasNext(); ) {
				CoreItem item = (CoreItem) it.next();
				result.add(item.getJobLocator());
			}
			return result;
		}
	}
	
	public List getJobLocators(int aOffset, int aRecordsNumber) throws Exception {
		synchronized (this) {
			List result = new ArrayList();
			// The offset and page size are handled by coreDAO.iterate. This method only maps each
			// item to its locator.
			for (Iterator it = coreDAO.iterate(aOffset, aRecordsNumber).iterator(); it.hasNext(); ) {
				CoreItem item = (CoreItem) it.next();
				result.add(item.getJobLocator());
			}
			return result;
		}
	}
	
	/**
	 * An uncommitted item here is one with no queue name, meaning it was added but addToQueue has
	 * not yet been called for it.
	 */
	public List getUncommitedInfoJobLocators() throws Exception {
		synchronized (this) {
			List result = new ArrayList();
			for (Iterator it = coreDAO.iterate().iterator(); it.hasNext(); ) {
				CoreItem item = (CoreItem) it.next();
				if (item.getQueueName() == null) {
					result.add(item.getJobLocator());
				}
			}
			return result;
		}
	}


}

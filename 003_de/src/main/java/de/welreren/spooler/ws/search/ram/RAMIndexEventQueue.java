package de.welreren.spooler.ws.search.ram;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.search.IndexEvent;
import de.welreren.spooler.ws.search.IndexEventBatch;
import de.welreren.spooler.ws.search.IndexEventQueue;
import de.welreren.spooler.ws.search.SearchServiceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain in-memory queue that also serves as the Prevayler prevalent system, so it must stay
 * Serializable.
 */
public class RAMIndexEventQueue implements IndexEventQueue, Serializable {

	private static final long serialVersionUID = 1L;

	private List<IndexEvent> queue = new ArrayList<IndexEvent>();

	public RAMIndexEventQueue() {
	}

	public synchronized void add(IndexEvent aEvent) throws SearchServiceException {
		queue.add(aEvent);
	}

	/**
	 * Retrieve batch of events from the queue. 
	 * <br>For repetitive job locators only the last event is kept.
	 * 
	 * @param aEventsNumber
	 * 		maximum batch size
	 * @return
	 * 		batch of events
	 */
	public synchronized IndexEventBatch peek(int aEventsNumber) throws SearchServiceException {
		// A negative size yields zero events, and the loop then does nothing.
		int events = Math.min(aEventsNumber, queue.size());
		List<JobLocator> list = new ArrayList<JobLocator>();
		Map<JobLocator, IndexEvent> map = new HashMap<JobLocator, IndexEvent>();
		for (int i = 0; i < events; i++) {
			IndexEvent event = queue.get(i);
			// The list keeps the first-seen order of each job, while the map keeps the latest
			// event for that job. For example, A1, B1, A2 gives the batch A2, B1.
			if (!map.containsKey(event.job)) list.add(event.job);
			map.put(event.job, event);
		}
		IndexEvent[] batch = new IndexEvent[list.size()];
		for (int i = 0; i < list.size(); i++) {
			batch[i] = map.get(list.get(i));
		}
		// The count is the number of raw events consumed, not the batch length, so remove drops
		// every event that was merged away.
		return new IndexEventBatch(events, batch);
	}
	
	/**
	 * Remove events from the queue.
	 * 
	 * @param aBatch
	 * 		batch of events
	 */
	public synchronized void remove(IndexEventBatch aBatch) throws SearchServiceException {
		int n = aBatch.events;
		// Stops early when the queue runs empty, so a count larger than the queue cannot fail.
		while (n-- > 0 && !queue.isEmpty()) {
			IndexEvent event = queue.remove(0);
		}
	}

	/**
	 * Clear queue.
	 */
	public synchronized void clear() throws SearchServiceException {
		queue = new ArrayList<IndexEvent>();
	}


}

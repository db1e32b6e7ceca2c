/*
 * Runs keyed Runnables on one background thread in timed batches, keeping only the latest Runnable
 * per key. invoke records key order in queue and the Runnable in map. The thread created by start
 * takes up to batchSize entries per pass through next, then sleeps batchDelay ms. join runs
 * pending entries with a key prefix on the caller's thread before the caller's own Runnable. queue
 * and map exist only after start, and all access to them is synchronized on this.
 */
package de.welreren.util.invocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class JoinableInvocationQueue implements JoinableInvocationQueueInt, Runnable {

	private static final Logger log = Logger.getLogger("joinable-invocation-queue");

	private Thread t;
	private boolean stopMe;
	private LinkedList queue;
	private Map map; // <String, Runnable>
	protected final long batchDelay;
	protected final int batchSize;
	protected final String name;

	public JoinableInvocationQueue(String aName, int aBatchSize, long aBatchDelay) {
		super();
		name = aName;
		batchSize = aBatchSize;
		batchDelay = aBatchDelay;
	}

	public synchronized void start() {
		if (t == null) {
			t = new Thread(this);
			t.setName(name + "@" + this.hashCode());
			stopMe = false;
			queue = new LinkedList();
			map = new HashMap();
			t.start();
		}
	}

	public synchronized void stop() {
		if (t != null) {
			stopMe = true;
			// Clearing t lets a later start create a new thread with a fresh, empty queue and map.
			t = null;
		}
	}

	private void setUp() throws Exception {
		log.info(
				"started -> " +
				"batch-size: " + batchSize +
				"  batch-delay: " + batchDelay
				);
	}

	private void tearDown() {
		log.info("stopped");
	}

	protected void serviceLoop() throws Exception {
		while (!stopMe) {
			// The size is read once per pass, so entries added while a batch runs wait until after
			// the next sleep.
			int n = Math.min(batchSize, getQueueSize());
			int i = 0;
			Runnable next;
			while (!stopMe && i++ < n && (next = this.next()) != null) {
				try {
					doRun(next);
				} catch (Throwable t) {
					log.error("can't execute next runnable", t);
				}
			}
			Thread.currentThread().sleep(batchDelay);
		}
	}

	protected void doRun(Runnable aRunnable) throws Exception {
		aRunnable.run();
	}

	private int getQueueSize() {
		int size;
		synchronized (this) {
			size = map.size();
		}
		return size;
	}

	public void clear() {
		synchronized (this) {
			map.clear();
			queue.clear();
		}
	}

	/**
	 * A repeated key replaces the stored Runnable but keeps its first queue position: invoke a,r1;
	 * b,r2; a,r3 leaves queue [a,b], so next yields r3 then r2.
	 */
	public void invoke(String aKey, Runnable aRunnable) {
		synchronized (this) {
			if (!map.containsKey(aKey)) {
				queue.add(aKey);
			}
			map.put(aKey, aRunnable);
		}
	}

	public Runnable next() {
		Runnable result = null;
		synchronized (this) {
			if (!queue.isEmpty()) {
				result = (Runnable)map.remove(queue.removeFirst());
			}
		}
		return result;
	}

	private Runnable nextByKeyPrefix(String aKeyPrefix) {
		Runnable result = null;
		synchronized (this) {
			Iterator it = queue.iterator();
			while (it.hasNext() && result == null) {
				String key = (String)it.next();
				if (key.startsWith(aKeyPrefix)) {
					result = (Runnable)map.remove(key);
					it.remove(); // need to delete manually !!!
				}
			}
		}
		return result;
	}

	/**
	 * Each matching entry is removed and run on the calling thread, one at a time, until none is
	 * left or stop is called; failures are logged and skipped.
	 */
	public void join(String aKeyPrefix, Runnable aRunnable) {
		Runnable next;
		while (!stopMe && (next = nextByKeyPrefix(aKeyPrefix)) != null) {
			try {
				doRun(next);
			} catch (Throwable t) {
				log.error("can't join next runnable", t);
			}
		}
		try {
			doRun(aRunnable);
		} catch (Throwable t) {
			log.error("can't join runnable", t);
		}
	}

	public void run() {
		try {
			setUp();
			serviceLoop();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		} finally {
			tearDown();
		}
	}


}

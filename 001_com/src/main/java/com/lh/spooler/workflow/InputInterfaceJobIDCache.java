/*
 * Keeps a size-bounded map from input-interface job IDs to job locators, with a reverse lookup by
 * locator, and every read and write locks on the instance. When the map is full, put drops about a
 * third of the entries before adding the new one. find copies the map under the lock and then
 * searches the copy, so other callers are not blocked during the scan.
 */
package com.lh.spooler.workflow;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InputInterfaceJobIDCache implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Marker that callers can store to record that an ID has no job; get itself returns null only
	 * for IDs that were never stored or were evicted.
	 */
	public static final JobLocator NULL_LOCATOR = new JobLocator(new Long(-1),new Long(-1));
	
	private Map<InputInterfaceJobID,JobLocator> locators;
	private int maxSize = 1000;

	public InputInterfaceJobIDCache(int aMaxSize) {
		this.maxSize = aMaxSize;
		locators = new HashMap<InputInterfaceJobID,JobLocator>(100);
	}
	
	public void reset() {
		synchronized(this) {
			locators = new HashMap<InputInterfaceJobID,JobLocator>(100);
		}	
	}
	
	public JobLocator get(InputInterfaceJobID aInterfaceID) {
		JobLocator result;
		synchronized(this) {
			result = locators.get(aInterfaceID);
		}
		return result;
	}
	
	public void put(InputInterfaceJobID aInterfaceID, JobLocator aLocator) {
		synchronized(this) {
			if (locators.size() >= maxSize) {
				// remove about a third of the locators from cache.
				Set<InputInterfaceJobID> keys = new HashSet<InputInterfaceJobID>(locators.keySet());
				// Example: maxSize 1000 gives trimSize 667, so entries are removed until 666
				// remain, and the put below brings the map to 667. Which entries go depends on
				// hash-set iteration order, not on their age.
				int trimSize = maxSize - (maxSize / 3);
				Iterator<InputInterfaceJobID> it = keys.iterator();
				while (it.hasNext() && locators.size() >= trimSize) 
					locators.remove(it.next());
			}
			locators.put(aInterfaceID,aLocator);
		}
	}

	public void remove(InputInterfaceJobID aInputInterfaceJobID) {
		synchronized(this) {
			locators.remove(aInputInterfaceJobID);
		}
	}
	
	public InputInterfaceJobID find(JobLocator aLocator) {
		Map clone;

		synchronized(this) {
			 clone = new HashMap(locators);
		}
		
		InputInterfaceJobID result = null;
		Iterator<Map.Entry<InputInterfaceJobID,JobLocator>> it = clone.entrySet().iterator();
		
		while (it.hasNext() && result == null) {
			Map.Entry<InputInterfaceJobID, JobLocator> next = it.next();
			if (next.getValue().equals(aLocator))
				result = next.getKey();
		}
		
		return result;
	}


}

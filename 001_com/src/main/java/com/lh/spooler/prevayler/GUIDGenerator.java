/*
 * Hands out increasing Long IDs per namespace string, keeping the last ID issued for each
 * namespace in one map. The map can be exported and restored as a whole, and all access is
 * synchronized on the instance.
 */
package com.lh.spooler.prevayler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GUIDGenerator implements Serializable {
	private static final long serialVersionUID = 0L;

	private static final Logger log = Logger.getLogger("spooler.guid");
	
	// <nameSpace> <long>
	private final Map idMap = new HashMap();

	public synchronized Long getNextID(String nameSpace) {
		Long res = (Long) idMap.get(nameSpace);
		// A namespace seen for the first time starts at 1, so its first ID is 1 and the next is 2.
		if (res == null) {
			res = new Long(1L);
		}
		else if (res.longValue() == Long.MAX_VALUE) {
			res = new Long(1L);
			log.warn("---- ID counter rested to 1. name-space: [" + nameSpace + "] ----");
		}
		else {
			res = new Long(res.longValue() + 1L);
		}
		idMap.put(nameSpace, res);
		return res;
	}

	public synchronized Map getIDMap() {
		// Returns a copy, so changing it does not alter the live counters.
		return new HashMap(idMap);
	}

	public synchronized void setIDMap(Map aIDMap) {
		// Replaces all counters. A namespace missing from the given map starts over at 1.
		idMap.clear();
		idMap.putAll(aIDMap);
	}

}

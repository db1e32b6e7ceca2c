/*
 * Prevayler transaction that installs an ID map into the GUIDGenerator prevalent system and
 * returns the same map object.
 */
package com.lh.spooler.prevayler;

import java.util.Date;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class SetIDMap_TX implements TransactionWithQuery {

	private static final long serialVersionUID = 0L;

	final private Map idMap;

	public SetIDMap_TX (Map aIDMap) {
		this.idMap = aIDMap;
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		GUIDGenerator system = (GUIDGenerator) prevalentSystem;
		// The map reference is passed on as is; no copy is made at this point.
		system.setIDMap (this.idMap);
		return this.idMap;
	}
}

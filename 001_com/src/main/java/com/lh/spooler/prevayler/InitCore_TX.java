/*
 * Prevayler transaction that initialises the Core prevalent system from a given Core instance. It
 * returns the prevalent system itself.
 */
package com.lh.spooler.prevayler;

import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class InitCore_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	final private Core core;
	
	public InitCore_TX (Core aCore) {
		// A null core fails at construction, so such a transaction never runs.
		if (aCore == null) throw new IllegalArgumentException ("core can't be NULL");
		this.core = aCore;
	}
	
	/* (non-Javadoc)
	 * @see org.prevayler.TransactionWithQuery#executeAndQuery(java.lang.Object, java.util.Date)
	 */
	@Override
	public Object executeAndQuery(Object prevalentSystem, Date executeTime) throws Exception
	{
		Core system = (Core) prevalentSystem;
				
		system.init(this.core);
        // The result is the prevalent Core that received init, not the core passed to the
        // constructor.
        return system;
	}

}

package com.lh.spooler.db.scope;

/**
 * Single-method predicate answering whether a given object is accepted.
 */
public interface ScopeStrategyInt {
	public boolean accept(Object objKey);
}

package com.lh.scope;

/**
 * The {@link ScopeStrategyInt} interface allows to plug different areas of
 * restrictions of values that will be "showed" if it is accepted by rule from
 * the strategy;
 */
public interface ScopeStrategyInt {
	/**
	 * Returning false keeps the entry out of the scope, or removes it on update or validate.
	 */
	public boolean accept(Object aObjectKey, Object aObjectValue);
}

/*
 * Callbacks a Scope fires after adding, removing, updating or clearing items.
 */
package com.lh.scope;

public interface ScopeListenerInt {
	public void scopeItemAdded(ScopeEvent e);
	public void scopeItemRemoved(ScopeEvent e);
	public void scopeItemUpdated(ScopeEvent e);
	public void scopeCleared();
}

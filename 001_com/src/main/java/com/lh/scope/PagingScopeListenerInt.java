/*
 * Page-level callbacks from PagingScope, in addition to the inherited scope events.
 */
package com.lh.scope;

public interface PagingScopeListenerInt extends ScopeListenerInt {
	public void currentPageChanged(ScopeEvent e);
	public void pageItemAdded(ScopeEvent e);
	public void pageItemUpdated(ScopeEvent e);
	public void pageItemRemoved(ScopeEvent e);
	public void scopeCleared();
}

/*
 * Page-level callbacks from PagingScope; page-change and page-size events carry no item.
 */
package com.lh.spooler.db.scope;

public interface PagingScopeListenerInt extends ScopeListenerInt {
	public void currentPageChanged(ScopeEvent e);
	public void pageSizeChanged(ScopeEvent e);
	public void pageItemAdded(ScopeEvent e);
	public void pageItemUpdated(ScopeEvent e);
	public void pageItemRemoved(ScopeEvent e);
}

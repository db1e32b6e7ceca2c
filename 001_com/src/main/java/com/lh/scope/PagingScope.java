/*
 * Shows one fixed-size page of a Scope's ordered keys and keeps that page in step with the scope
 * by listening to its events. Data calls are passed straight to the wrapped scope, whose events
 * then drive the page updates. pageKeys, currentPage, pageSize and followLastPage are guarded by
 * pageSync, and page events are fired only after that lock is released. Listeners registered here
 * are also registered on the scope, so they get its raw events as well as the page events.
 */
package com.lh.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PagingScope implements ScopeInt, ScopeListenerInt {
	/**
	 * Used only as the lock for the paging state; the listener list is locked on itself.
	 */
	private final Long pageSync = new Long(0);
	private int pageSize, currentPage;
	/**
	 * Keys shown on the current page, in scope order.
	 */
	private List pageKeys = new ArrayList(), listeners = new ArrayList();
	private final Scope scope;
	/**
	 * When true, a new item arriving while the page is full moves the view to the last page.
	 */
	private boolean followLastPage = false;

	public PagingScope(Scope aScope, int pageSize) {
		this.scope = aScope;
		this.pageSize = pageSize;
		scope.addScopeListener(this);
	}

	public boolean accepted(Object aKey, Object aObject) {
		return scope.accepted(aKey, aObject);
	}

	public void addItem(Object itemKey, Object anItem) {
		scope.addItem(itemKey, anItem);
	}

	public boolean contains(Object itemKey) {
		return scope.contains(itemKey);
	}

	public void removeItem(Object itemKey) {
		scope.removeItem(itemKey);
	}

	public void updateItem(Object itemKey, Object anItem) {
		scope.updateItem(itemKey, anItem);
	}

	public void clear() {
		scope.clear();
	}

	public void validate() {
		scope.validate();
	}

	public int size() {
		return scope.size();
	}

	public List getKeys() {
		return scope.getKeys();
	}

	public void scopeItemAdded(ScopeEvent e) {
		Object itemKey = e.getItemKey(), anItem = e.getItem();
		boolean fireAdded = false, firePageIsFull = false;
		synchronized (pageSync) {
			// A full page does not take the key; notifyPageIsFull decides whether to move the
			// view.
			if (isFull()) {
				firePageIsFull = true;
			} else {
				_addPageItem(itemKey, anItem);
				fireAdded = true;
			}
		}
		if (fireAdded) {
			firePageItemAdded(itemKey, anItem);
		}
		if (firePageIsFull) {
			notifyPageIsFull(itemKey, anItem);
		}
	}

	public void scopeItemRemoved(ScopeEvent e) {
		Object itemKey = e.getItemKey(), pageItemRemovedKey = null, pageItemAddedKey = null;
		boolean notifyPageIsEmpty = false;
		synchronized (pageSync) {
			int from = currentPage * pageSize, to = pageSize;
			boolean tryToAddItem = false;
			// The removed key was on this page, so the key that now sits in the page's last slot
			// is pulled in.
			if (pageKeys.remove(itemKey)) {
				pageItemRemovedKey = itemKey;
				tryToAddItem = true;
			} else {
				// The removed key was elsewhere. If it was before this page, every key shifts down
				// by one, so the key now at the page's first index differs from the old first key.
				// For example, with pageSize 3 and page 1 showing d,e,f, removing a puts e at
				// index 3, so d is dropped and g is pulled in from index 5.
				List l = scope.getKeys(currentPage * pageSize, 1);
				Object newFirstKeyOnPage = l.size() > 0 ? l.get(0) : null;
				Object oldFirstKeyOnPage = pageKeys.get(0);
				if (!oldFirstKeyOnPage.equals(newFirstKeyOnPage)) {
					pageKeys.remove(0);
					pageItemRemovedKey = oldFirstKeyOnPage;
					tryToAddItem = true;
				}
			}
			if (tryToAddItem) {
				// Last slot of the current page: page 2 with pageSize 10 gives index 29.
				int idx = ((currentPage + 1) * pageSize) - 1;
				List lastPageItem = scope.getKeys(idx, 1);
				if (lastPageItem.size() > 0) {
					Object obj = lastPageItem.get(0);
					pageKeys.add(obj);
					pageItemAddedKey = obj;
				}
			}
			// An emptied page makes notifyPageIsEmpty step back one page.
			if (pageKeys.size() == 0) {
				notifyPageIsEmpty = true;
			}
		}
		if (pageItemRemovedKey != null) {
			firePageItemRemoved(pageItemRemovedKey);
		}
		if (pageItemAddedKey != null) {
			firePageItemAdded(pageItemAddedKey,
					scope.getItem(pageItemAddedKey));
		}
		if (notifyPageIsEmpty) {
			notifyPageIsEmpty();
		}
	}

	public void scopeCleared() {
		boolean notifyScopeIsEmpty = false;
		synchronized (pageSync) {
			// Paging listeners are told only when the page actually held keys.
			currentPage = 0;
			if (pageKeys.size() > 0) {
				pageKeys.clear();
				notifyScopeIsEmpty = true;
			}
		}
		if (notifyScopeIsEmpty) {
			fireScopeIsEmpty();
		}
	}

	public void scopeItemUpdated(ScopeEvent e) {
		Object itemKey = e.getItemKey(), anItem = e.getItem();
		boolean fireUpdated = false;
		synchronized (pageSync) {
			// Updates to items on other pages are ignored.
			if (_pageContains(itemKey)) {
				_updatePageItem(itemKey, anItem);
				fireUpdated = true;
			}
		}
		if (fireUpdated) {
			firePageItemUpdated(itemKey, anItem);
		}
	}

	public int getPageSize() {
		synchronized (pageSync) {
			return pageSize;
		}
	}

	public void setPageSize(int aNewPageSize, Runnable aRunnable) {
		synchronized (pageSync) {
			// Sizes below 1 are raised to 1.
			aNewPageSize = aNewPageSize < 1 ? 1 : aNewPageSize;
			int firstPageItemIdx = pageSize * currentPage;
			// Keeps the same first item in view: item 20 with new size 8 gives floor(2.5) = 2,
			// page 2.
			int idx = (int) Math.floor((float)firstPageItemIdx/(float)aNewPageSize);
			currentPage = idx;
			pageSize = aNewPageSize;
			pageKeys = scope._getKeys((currentPage * pageSize), pageSize);
		}
		// Fired even when the page number and size are unchanged.
		fireCurrentPageChanged(aRunnable);
	}

	public List getPageItemsKeys() {
		synchronized (pageSync) {
			return _getPageKeys();
		}
	}

	public int getCurrentPage() {
		synchronized (pageSync) {
			return currentPage;
		}
	}

	public boolean isFollowLastPage() {
		synchronized (pageSync) {
			return followLastPage;
		}
	}

	public void setFollowLastPage(boolean aFollow, Runnable aRunnable) {
		synchronized (pageSync) {
			followLastPage = aFollow;
			// Turning following off leaves the page as it is, and aRunnable is then not attached
			// to any event.
			if (aFollow) {
				int lastPage = getLastPage();
				if (currentPage != lastPage) {
					setCurrentPage(lastPage, aRunnable);
				}
			}
		}
	}

	public int findPage(Object anObject) {
		synchronized (pageSync) {
			int pageNumber = -1, idx = scope._getKeyIndex(anObject);
			if (idx != -1) {
				// Page of the key's index: index 25 with pageSize 10 gives page 2; an unknown key
				// gives -1.
				pageNumber = (int) Math.floor((float) idx / (float) pageSize);
			}
			return pageNumber;
		}
	}

	public void setCurrentPage(int aPage, Runnable aRunnable) {
		boolean notify = false;
		synchronized (pageSync) {
			// Out-of-range pages are ignored and no event is fired.
			if (aPage >= 0 && aPage <= getLastPage()) {
				currentPage = aPage;
				int from = currentPage * pageSize, n = pageSize;
				pageKeys = scope._getKeys(from, n);
				notify = true;
			}
		}
		if (notify) {
			fireCurrentPageChanged(aRunnable);
		}
	}

	public int getLastPage() {
		synchronized (pageSync) {
			// Last page index is ceil(size / pageSize) - 1: 25 items with pageSize 10 give 3 - 1 =
			// 2; an empty scope gives 0.
			int lastPage = (int) Math.ceil((float) scope.size()
					/ (float) pageSize);
			return lastPage > 0 ? lastPage - 1 : lastPage;
		}
	}

	public boolean isFull() {
		synchronized (pageSync) {
			return _isFull();
		}
	}

	public boolean pageContains(Object itemKey) {
		synchronized (pageSync) {
			return _pageContains(itemKey);
		}
	}

	protected List _getPageKeys() {
		// Returns a copy so callers cannot alter the page's state.
		return new ArrayList(pageKeys);
	}

	protected List _getPageItems() {
		// Reads the item slice straight from the scope by page offset, not from pageKeys.
		return scope._getItems((currentPage * pageSize), pageSize);
	}

	protected boolean _isFull() {
		return pageKeys.size() == pageSize;
	}

	protected boolean _pageContains(Object itemKey) {
		return pageKeys.contains(itemKey);
	}

	/**
	 * Steps back one page when the current one empties, staying at page 0.
	 */
	protected void notifyPageIsEmpty() {
		if (getCurrentPage() > 0) {
			setCurrentPage(getCurrentPage() - 1, null);
		}
	}

	protected void notifyPageIsFull(Object itemKey, Object anItem) {
		if (isFollowLastPage()) {
			setCurrentPage(getLastPage(), null);
		}
	}

	protected void _addPageItem(Object itemKey, Object anItem) {
		pageKeys.add(itemKey);
	}

	/**
	 * Hook that does nothing here; page state holds only keys, so there is nothing to replace.
	 */
	protected void _updatePageItem(Object itemKey, Object anItem) {
	}

	public void addPagingScopeListener(PagingScopeListenerInt l) {
		synchronized (listeners) {
			// The listener also gets the raw scope events, not just page events.
			scope.addScopeListener(l);
			listeners.add(l);
		}
	}

	public void removePagingScopeListener(PagingScopeListenerInt l) {
		synchronized (listeners) {
			scope.removeScopeListener(l);
			listeners.remove(l);
		}
	}

	protected void firePageItemAdded(Object itemKey, Object anItem) {
		List clone;
		synchronized (listeners) {
			// Copies the list under its lock, then notifies outside it, so listeners may add or
			// remove themselves during dispatch.
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this, itemKey, anItem);
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			PagingScopeListenerInt l = (PagingScopeListenerInt) it.next();
			l.pageItemAdded(e);
		}
	}

	protected void fireScopeIsEmpty() {
		List<PagingScopeListenerInt> clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		for(PagingScopeListenerInt listener : clone) {
			// Paging listeners receive a cleared page through scopeCleared.
			listener.scopeCleared();
		}
	}

	protected void firePageItemUpdated(Object itemKey, Object anItem) {
		List clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this, itemKey, anItem);
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			PagingScopeListenerInt l = (PagingScopeListenerInt) it.next();
			l.pageItemUpdated(e);
		}
	}

	protected void firePageItemRemoved(Object itemKey) {
		List clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		e.setItemKey(itemKey);
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			PagingScopeListenerInt l = (PagingScopeListenerInt) it.next();
			l.pageItemRemoved(e);
		}
	}

	protected void fireCurrentPageChanged(Runnable aRunnable) {
		List clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		// Carries the caller's runnable to each listener with the page change.
		e.setRunnable(aRunnable);
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			PagingScopeListenerInt l = (PagingScopeListenerInt) it.next();
			l.currentPageChanged(e);
		}
	}

}

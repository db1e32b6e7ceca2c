/*
 * Extends Scope with a window of pageSize items that starts at currentPage * pageSize, held in
 * pageItems as a copy of that slice. The overridden fire methods first notify plain scope
 * listeners through Scope. They then reconcile pageItems with a freshly read slice and raise
 * page-level events for PagingScopeListenerInt listeners, which are registered in both listener
 * lists. Page state is guarded by the object's monitor, and callbacks are run over a copied
 * listener list.
 */
package com.lh.spooler.db.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Use this scope if you need to operate with paged data.
 *
 */
public class PagingScope extends Scope{

	/**
	 * Copy of the current page's slice of the scope, rebuilt or patched when the page, the page
	 * size or the scope contents change.
	 */
	private List pageItems = new ArrayList();

	/**
	 * Holds paging listeners only; they are also registered with Scope so they receive item
	 * events.
	 */
	private List listeners = new ArrayList();

	/**
	 * Zero-based page index; the page starts at currentPage * pageSize.
	 */
	private int currentPage;

	private int pageSize;

	/**
	 * When true, an add that finds the page full jumps to the last page.
	 */
	private boolean followTheLastPage = false;

	public PagingScope(ScopeStrategyInt strategy) {
		super(strategy);
		pageSize = 10;
		currentPage = 0;
	}

	/**
	 * Loads the first slice; with the defaults, page 0 at size 10 covers indexes 0 to 9.
	 */
	public synchronized void init(){
		super.init();
		int cp = currentPage * pageSize;
		int to = cp + pageSize;
		pageItems = super.getScopeItems(cp, to);
	}

	public synchronized boolean onCurrentPage(Object anObject){
		return pageItems.contains(anObject);
	}

	public synchronized List getPageItems(){
		return new ArrayList(pageItems);
	}

	/**
	 * A full page only triggers following the last page; otherwise the slice is reread and the
	 * item is appended if it falls inside. Example: on page 2 at size 10 with four items shown,
	 * indexes 20 to 30 are reread, and an item now at index 24 is appended and announced. The jump
	 * to the last page runs after the lock block.
	 */
	protected void fireScopeItemAdded(Object anItem) {
		super.fireScopeItemAdded(anItem);
		boolean res = false;
		boolean navigateToLastPage = false;
		synchronized(this){
			if (pageItems.size() >= pageSize) {
				navigateToLastPage = this.isFollowTheLastPage();
			} else {
				int from = currentPage * pageSize;
				int to = from + pageSize;
				List dbItems = getScopeItems(from, to);
				res = dbItems.contains(anItem);
				if (res)
					pageItems.add(anItem);
			}
		}

		if (res)
			firePageItemAdded(anItem);

		if (navigateToLastPage){
			this.setCurrentPage(this.getLastPage());
		}
	}

	/**
	 * Paging listeners hear about the update only when the item is shown on the current page.
	 */
	protected void fireScopeItemUpdated(Object anItem) {
		super.fireScopeItemUpdated(anItem);
		boolean res;
		synchronized(this){
			boolean pItemsContains = pageItems.contains(anItem); //pItemsContains - item is displayed on the current page now.
			boolean pageNotFull = pageItems.size() < pageSize;
			res = pItemsContains;
		}

		if (res)
			firePageItemUpdated(anItem);
	}

	/**
	 * The slice is reread and the page is patched in place where possible. Example: size 3, page 1
	 * showing [A,B,C] of [P,Q,R,A,B,C,D]. Removing Q makes the slice [B,C,D]. B sits at index 1 on
	 * the page, so A is dropped, and after C the item D is appended, each change raising its own
	 * event.
	 */
	protected void fireScopeItemRemoved(Object anItem) {
		super.fireScopeItemRemoved(anItem);
		synchronized(this){

			int from = currentPage * pageSize;
			int to = from + pageSize;
			List newItems = super.getScopeItems(from, to);

			if (!newItems.equals(pageItems)){

				if (pageItems.remove(anItem)){
					firePageItemRemoved(anItem);
				}

				//if most old rows have be pushed out from the page - redraw
				if (pageItems.size() > 0 && newItems.size() > 0) {

					Object firstNewItem = newItems.get(0);

					int idx = pageItems.indexOf(firstNewItem);
					// If the first new item is not on the page, the slice shifted past it, so the
					// whole page is replaced.
					if (idx == -1) {
						//remove all current items and add the new items to the page list
						pageItems = newItems;
						this.fireCurrentPageChanged();

					} else {
						//remove already seen by user rows from the top of the page
						for (int i = 0; i < idx; i++) {
							Object anObj = pageItems.remove(0);
							firePageItemRemoved(anObj);
						}
						// The page is non-empty here, because firstNewItem survives at position 0
						// after the leading removals.
						Object lastOldObject = pageItems.get(pageItems.size() - 1);
						idx = newItems.indexOf(lastOldObject);
						if (idx != -1) {
							//add new rows to the and of the page
							idx = idx + 1;
							for (int i = idx; i < newItems.size(); i++) {
								Object nextItem = newItems.get(i);
								pageItems.add(nextItem);
								firePageItemAdded(nextItem);
							}
						} else {
							//remove all current items and add the new items to the page list
							pageItems = newItems;
							this.fireCurrentPageChanged();
						}
					}

				} else {

					//remove all current items and add the new items to the page list
					pageItems = newItems;
					// An emptied page beyond the first steps back one page, and setCurrentPage
					// reloads it and announces the change. For example, removing the only item on
					// page 3 moves the view to page 2.
					if (pageItems.size() == 0 && this.getCurrentPage() > 0){
						this.setCurrentPage(getCurrentPage() - 1);
					} else {
						//else something has been deleted
						this.fireCurrentPageChanged();
					}
				}
			}
		}
	}

	/**
	 * Example: at index 25 with page size 10, floor(2.5) gives page 2; an absent object gives -1.
	 */
	public synchronized int findPage(Object anObject){
		int pageNumber = -1;
		List scopeItems = getScopeItems();
		int idx = scopeItems.indexOf(anObject);
		if (idx != -1){
			pageNumber = (int)Math.floor((double)idx/(double)this.getPageSize() );
		}
		return pageNumber;
	}

	public synchronized int getCurrentPage(){
		return currentPage;
	}

	public synchronized int getPageSize(){
		return pageSize;
	}

	/**
	 * Example: 25 items at size 10 give page 2, and 9 items give page 0.
	 */
	public synchronized int getLastPage(){
		return (int)Math.floor((double)this.getScopeSize() / (double)pageSize);
	}

	/**
	 * Out-of-range pages are ignored with no event; the range check also keeps the start index
	 * within the scope size, which getScopeItems needs.
	 */
	public void setCurrentPage(int newPage){
		boolean notify = false;
		synchronized(this){
			if (newPage >= 0 && newPage <= this.getLastPage()){
				currentPage = newPage;
                int from = currentPage * pageSize;
                int to = from + pageSize;
                pageItems = super.getScopeItems(from, to);
                notify = true;
            }
        }
        if (notify)
            fireCurrentPageChanged();
    }

	/**
	 * The start is clamped to the scope size because Scope.getScopeItems does not clamp from;
	 * currentPage itself is left unchanged.
	 */
	public synchronized void setPageSize(int pageSize){
		this.pageSize = pageSize;
		int from = Math.min(currentPage * pageSize, this.getScopeSize());
		int to = from + pageSize;
        pageItems = super.getScopeItems(from, to);
		firePageSizeChanged();
    }

	/**
	 * Registers with Scope as well, so the listener receives both item and page events; removal
	 * below undoes both.
	 */
	public void addPagingScopeListenerListener(PagingScopeListenerInt l){
		super.addScopeListener(l);
		synchronized(listeners){
			listeners.add(l);
		}
	}

	public void removePagingScopeListenerListener(PagingScopeListenerInt l){
		super.removeScopeListener(l);
		synchronized(listeners){
			listeners.remove(l);
		}
	}

	/**
	 * Each page fire helper copies the listener list under its lock, then calls every listener
	 * with a fresh event.
	 */
	private void firePageItemAdded(Object anItem){
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		for (Iterator it = clone.iterator(); it.hasNext();){
			PagingScopeListenerInt l = (PagingScopeListenerInt)it.next();
			l.pageItemAdded(e);
		}
	}

	private void firePageItemRemoved(Object anItem){
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		for (Iterator it = clone.iterator(); it.hasNext();){
			PagingScopeListenerInt l = (PagingScopeListenerInt)it.next();
			l.pageItemRemoved(e);
		}
	}

	private void firePageItemUpdated(Object anItem){
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		for (Iterator it = clone.iterator(); it.hasNext();){
			PagingScopeListenerInt l = (PagingScopeListenerInt)it.next();
			l.pageItemUpdated(e);
		}
	}

	private void firePageSizeChanged(){
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		for (Iterator it = clone.iterator(); it.hasNext();){
			PagingScopeListenerInt l = (PagingScopeListenerInt)it.next();
			l.pageSizeChanged(e);
		}
	}

	private void fireCurrentPageChanged(){
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		ScopeEvent e = new ScopeEvent(this);
		for (Iterator it = clone.iterator(); it.hasNext();){
			PagingScopeListenerInt l = (PagingScopeListenerInt)it.next();
			l.currentPageChanged(e);
		}
	}

	public boolean isFollowTheLastPage() {
		return followTheLastPage;
	}

	/**
	 * Enabling jumps to the last page at once; disabling leaves the current page as it is.
	 */
	public void setFollowTheLastPage(boolean followTheLastPage) {
		this.followTheLastPage = followTheLastPage;
		if (followTheLastPage){
			this.setCurrentPage(this.getLastPage());
		}
	}

	
}

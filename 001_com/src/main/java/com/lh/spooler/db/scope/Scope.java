/*
 * Holds an in-memory list of items without duplicates and notifies ScopeListenerInt listeners when
 * items are added, removed or updated. Each access to the list synchronizes on it, and reads
 * return copies. The accepted hook, which returns true here, lets subclasses filter, and update
 * uses it to move an item into or out of the scope.
 */
package com.lh.spooler.db.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Use this scope if you need to operate data without paging.
 *
 */
public class Scope {

	private long id;
	private String name;

	/**
	 * This backing list is also the lock for every access to it, and subclasses can reach it.
	 */
	protected List scope = new ArrayList();

	private List listeners = new ArrayList();

	private ScopeStrategyInt strategy;

	public Scope(ScopeStrategyInt strategy) {
		this.strategy = strategy;
	}

	/**
	 * No-op hook; PagingScope overrides it to load its first page.
	 */
	public void init() {}

	public List getScopeItems() {
		List clone;
		synchronized (scope){
			clone = new ArrayList(scope);
		}
		return clone;
	}

    /**
     * The to bound is clamped into [from, size], but from is not, so a from above the size makes
     * subList throw. Example: with five items, from 3 and to 10 return items 3 and 4.
     */
    public List getScopeItems(int from, int to){
        List clone = new ArrayList();
        synchronized(scope){
            int size = scope.size();
            int maxTo = (size > 0)?size:0;
            to = (to > maxTo)?maxTo:((to < from)?from:to);
            clone = new ArrayList(scope.subList(from, to));
        }
        return clone;
    }

	/**
	 * Duplicates and rejected items are dropped without an event; the add event fires outside the
	 * lock.
	 */
	public void add(Object anObject){
		boolean accepted = accepted(anObject); //just for filtering if needed
		boolean added = false;
		synchronized(scope){
			if (accepted && !contains(anObject)) {
				scope.add(anObject);
				added = true;
			}
		}
		if (added)
			fireScopeItemAdded(anObject);
	}

	public void remove(Object anObject){
		if (contains(anObject)){
			synchronized(scope){
				scope.remove(anObject);
			}
			fireScopeItemRemoved(anObject);
		}
	}

	/**
	 * There are three outcomes: a held item no longer accepted is removed, a held accepted item
	 * raises an update, and a new accepted item is added.
	 */
	public void update(Object anObject){
		boolean contains = contains(anObject);
		boolean accepted = accepted(anObject); //just for filtering if needed
		if (contains){
			if (!accepted){
				synchronized(scope){
					scope.remove(anObject);
				}
				fireScopeItemRemoved(anObject);
			} else {
				fireScopeItemUpdated(anObject);
			}
		} else if (accepted){
			synchronized(scope){
				scope.add(anObject);
			}
			fireScopeItemAdded(anObject);
		}
	}

	public int getScopeSize(){
		int size;
		synchronized(scope){
			size = scope.size();
		}
		return size;
	}

	/**
	 * Filtering hook that accepts everything here; add and update both consult it.
	 */
	public boolean accepted(Object anObject) {
		return true;
	}

	public boolean contains(Object objKey){
		boolean contains;
		synchronized(scope){
			contains = scope.contains(objKey);
		}
		return contains;
	}

	public void addScopeListener(ScopeListenerInt l){
		synchronized(listeners){
			listeners.add(l);
		}
	}

	public void removeScopeListener(ScopeListenerInt l){
		synchronized(listeners){
			listeners.remove(l);
		}
	}

	/**
	 * Each fire helper snapshots the listener list under its lock, so a callback may add or remove
	 * listeners while the loop runs.
	 */
	protected void fireScopeItemUpdated(Object anItem){
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		for (Iterator it = clone.iterator(); it.hasNext(); ){
			ScopeListenerInt l =
				(ScopeListenerInt)it.next();
			l.scopeItemUpdated(e);
		}
	}

	protected void fireScopeItemAdded(Object anItem){
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		for (Iterator it = clone.iterator(); it.hasNext(); ){
			ScopeListenerInt l =
				(ScopeListenerInt)it.next();
			l.scopeItemAdded(e);
		}
	}

	protected void fireScopeItemRemoved(Object anItem){
		ScopeEvent e = new ScopeEvent(this);
		e.setEventItem(anItem);
		List clone;
		synchronized(listeners){
			clone = new ArrayList(listeners);
		}
		for (Iterator it = clone.iterator(); it.hasNext(); ){
			ScopeListenerInt l =
				(ScopeListenerInt)it.next();
			l.scopeItemRemoved(e);
		}
	}

	
}

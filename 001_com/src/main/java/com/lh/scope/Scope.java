/*
 * Holds the storage-independent logic for a keyed, filtered item collection. Each public method
 * checks the strategy, takes scopeSync, calls a protected underscore hook that a subclass
 * implements, and fires listener events only after releasing that lock. The hooks assume the
 * caller already holds scopeSync. Listeners are kept in a separate list with its own lock.
 */
package com.lh.scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Scope implements ScopeInt {
	/**
	 * Lock held around every call into the underscore hooks.
	 */
	protected final Object scopeSync = new Object();
	private List listeners = new ArrayList();
	/**
	 * Decides which key and item pairs the scope holds.
	 */
	protected ScopeStrategyInt strategy;

	public Scope(ScopeStrategyInt scopeStrategy) {
		strategy = scopeStrategy;
	}

	public void addItem(Object itemKey, Object anItem) {
		// Items the strategy rejects are dropped silently; an existing key fires an update instead
		// of an add.
		if (accepted(itemKey, anItem)) {
			boolean fireUpdate = false, fireAdd = false;
			synchronized (scopeSync) {
				if (_contains(itemKey)) {
					_updateItem(itemKey, anItem);
					fireUpdate = true;
				} else {
					_addNewItem(itemKey, anItem);
					fireAdd = true;
				}
			}
			if (fireAdd) {
				fireScopeItemAdded(itemKey, anItem);
			} else if (fireUpdate) {
				fireScopeItemUpdated(itemKey, anItem);
			}
		}
	}

	public List getKeys() {
		synchronized (scopeSync) {
			return _getKeys();
		}
	}

	public void removeItem(Object itemKey) {
		boolean fireRemoved = false;
		synchronized (scopeSync) {
			// Unknown keys fire no event.
			if (contains(itemKey)) {
				_removeItem(itemKey);
				fireRemoved = true;
			}
		}
		if (fireRemoved) {
			fireScopeItemRemoved(itemKey);
		}
	}

	public Object getItem(Object aKey) {
		synchronized (scopeSync) {
			return _getItem(aKey);
		}
	}

	public void clear() {
		synchronized (scopeSync) {
			_clearScope();
		}
		// Fired even when the scope was already empty.
		fireScopeCleared();
	}

	public void validate() {
		synchronized (scopeSync) {
			// Subclasses decide how rejected items are dropped and whether events are fired.
			_validateScope();
		}
	}

	public void updateItem(Object itemKey, Object anItem) {
		boolean fireRemoved = false, fireAdded = false, fireUpdated = false;
		// Evaluated outside scopeSync. An existing key that is now rejected is removed, an
		// existing accepted key is updated, a new accepted key is added, and a new rejected key is
		// ignored.
		boolean accepted = accepted(itemKey, anItem);
		synchronized (scopeSync) {
			boolean contains = _contains(itemKey);
			if (contains) {
				if (!accepted) {
					_removeItem(itemKey);
					fireRemoved = true;
				} else {
					_updateItem(itemKey, anItem);
					fireUpdated = true;
				}
			} else if (accepted) {
				_addNewItem(itemKey, anItem);
				fireAdded = true;
			}
		}
		if (fireUpdated) {
			fireScopeItemUpdated(itemKey, anItem);
		} else if (fireRemoved) {
			fireScopeItemRemoved(itemKey);
		} else if (fireAdded) {
			fireScopeItemAdded(itemKey, anItem);
		}
	}

	public boolean accepted(Object aKey, Object anObject) {
		return strategy.accept(aKey, anObject);
	}

	public boolean contains(Object itemKey) {
		synchronized (scopeSync) {
			return _contains(itemKey);
		}
	}

	public int size() {
		synchronized (scopeSync) {
			return _size();
		}
	}

	public List getKeys(int from, int n) {
		synchronized (scopeSync) {
			return _getKeys(from, n);
		}
	}

	public List getItems(int from, int to) {
		synchronized (scopeSync) {
			// The second argument is passed through as the count for _getItems.
			return _getItems(from, to);
		}
	}

	protected abstract void _updateItem(Object itemKey, Object anItem);

	protected abstract void _addNewItem(Object itemKey, Object anItem);

	protected abstract void _removeItem(Object itemKey);

	protected abstract boolean _contains(Object itemKey);

	protected abstract int _size();

	protected abstract List _getKeys();

	protected abstract List _getKeys(int from, int n);

	protected abstract int _getKeyIndex(Object itemKey);

	protected abstract List _getItems(int from, int n);

	protected abstract Object _getItem(Object itemKey);

	protected abstract void _clearScope();

	protected abstract void _validateScope();

	public void addScopeListener(ScopeListenerInt l) {
		synchronized (listeners) {
			// Duplicates are allowed, so a listener added twice is notified twice; remove drops
			// one occurrence.
			listeners.add(l);
		}
	}

	public void removeScopeListener(ScopeListenerInt l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	protected void fireScopeItemUpdated(Object itemKey, Object anItem) {
		// One event object is shared by all listeners.
		ScopeEvent e = new ScopeEvent(this, itemKey, anItem);
		List clone;
		synchronized (listeners) {
			// Dispatch runs on a copy, so listeners may change registrations while being notified.
			clone = new ArrayList(listeners);
		}
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			ScopeListenerInt l = (ScopeListenerInt) it.next();
			l.scopeItemUpdated(e);
		}
	}

	protected void fireScopeItemAdded(Object itemKey, Object anItem) {
		ScopeEvent e = new ScopeEvent(this, itemKey, anItem);
		List clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			ScopeListenerInt l = (ScopeListenerInt) it.next();
			l.scopeItemAdded(e);
		}
	}

	protected void fireScopeItemRemoved(Object itemKey) {
		ScopeEvent e = new ScopeEvent(this);
		e.setItemKey(itemKey);
		List clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		Iterator it = clone.iterator();
		while (it.hasNext()) {
			ScopeListenerInt l = (ScopeListenerInt) it.next();
			l.scopeItemRemoved(e);
		}
	}

	protected void fireScopeCleared() {
		List<ScopeListenerInt> clone;
		synchronized (listeners) {
			clone = new ArrayList(listeners);
		}
		for(ScopeListenerInt listener : clone) {
			listener.scopeCleared();
		}
	}
}

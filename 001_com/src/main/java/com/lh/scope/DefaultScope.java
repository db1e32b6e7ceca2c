/*
 * Stores scope items in insertion order by pairing a list of keys, which fixes order and
 * positions, with a hash map from key to item. Scope calls these hooks while holding scopeSync, so
 * they do no locking of their own. Both collections must change together to stay consistent.
 */
package com.lh.scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultScope extends Scope {

	/**
	 * Keys in insertion order; positions in this list are the offsets that paging uses.
	 */
	private List scopeIndex = new ArrayList();
	private Map scopeMap = new HashMap();

	public DefaultScope(ScopeStrategyInt scopeStrategy) {
		super(scopeStrategy);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_addNewItem(java.lang.Object, java.lang.Object)
	 */
	protected void _addNewItem(Object itemKey, Object anItem) {
		// Scope calls this only after _contains returned false, so the key is not added to the
		// index twice.
		scopeIndex.add(itemKey);
		scopeMap.put(itemKey, anItem);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_contains(java.lang.Object)
	 */
	protected boolean _contains(Object itemKey) {
		return scopeMap.containsKey(itemKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_getKeys(int, int)
	 */
	protected List _getKeys(int from, int n) {
		// Clamps the start into 0..size and the end to size: with 10 keys, from 8 and n 5 give
		// keys 8 and 9, and from -3 starts at 0.
		from = from < 0 ? 0 : from > scopeIndex.size() ? scopeIndex.size()
				: from;
		n = Math.min(from + n, scopeIndex.size());
		return new ArrayList(scopeIndex.subList(from, n));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_getKeys()
	 */
	protected List _getKeys() {
		return new ArrayList(scopeIndex);
	}

	protected int _getKeyIndex(Object itemKey) {
		// Returns -1 when the key is absent.
		return scopeIndex.indexOf(itemKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_clearScope()
	 */
	protected void _clearScope() {
		scopeIndex.clear();
		scopeMap.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_validateScope()
	 */
	protected void _validateScope() {
		// Iterates a copy because removeItem changes scopeMap inside the loop; each rejected item
		// also fires a removal event to listeners.
		Map clone = new HashMap(scopeMap);
		Iterator it = clone.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey(), value = entry.getValue();
			if (!accepted(key, value)) {
				removeItem(key);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_getItems(int, int)
	 */
	protected List _getItems(int from, int n) {
		List keys = _getKeys(from, n), res = new ArrayList();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			res.add(scopeMap.get(it.next()));
		}
		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_getItem(java.lang.Object)
	 */
	protected Object _getItem(Object itemKey) {
		return scopeMap.get(itemKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_size()
	 */
	protected int _size() {
		return scopeIndex.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_removeItem(java.lang.Object)
	 */
	protected void _removeItem(Object itemKey) {
		// Linear search by equals; later keys shift one position left.
		scopeIndex.remove(itemKey);
		scopeMap.remove(itemKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.scope.Scope#_updateItem(java.lang.Object, java.lang.Object)
	 */
	protected void _updateItem(Object itemKey, Object anItem) {
		// Only the value is replaced, so the key keeps its position in the order.
		scopeMap.put(itemKey, anItem);
	}
}

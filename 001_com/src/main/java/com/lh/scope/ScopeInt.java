/*
 * Contract shared by scopes and paging views: keyed add, remove and update, acceptance checks,
 * membership, clearing, revalidation, size and ordered keys.
 */
package com.lh.scope;

import java.util.List;

public interface ScopeInt {
	// data management method:
	public void addItem(Object itemKey, Object anItem);
	public void removeItem(Object itemKey);
	public void updateItem(Object itemKey, Object anItem);

	// business method:
	public boolean accepted(Object aKey, Object anObject);
	public boolean contains(Object itemKey);

	// misc method:
	public void clear();
	public void validate();
	public int size();
	public List getKeys();

}

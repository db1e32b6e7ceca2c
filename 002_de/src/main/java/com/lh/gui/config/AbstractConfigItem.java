/*
 * Base for config items that keep an id, a name and dependent child items grouped by key;
 * subclasses supply the value, and getActiveChilds returns the children stored under the current
 * value as key.
 */
package com.lh.gui.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractConfigItem implements ConfigItemInt{
	/** Die Id des Items*/
	private Object id;
	/** Der Name des Items*/
	private String name;
	/** Childs abhaengig vom value des Items*/
	private Map childs;
	
	/**
	 * Standard Konstruktor mit id und name.
	 * @param id id des items
	 * @param name name des items
	 */
	public AbstractConfigItem(Object id, String name ) {
		this.id = id;
		this.name = name;
		childs = new HashMap();
	}
	public Object getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public abstract Object getValue();
	public abstract void setValue( Object value);

	/**
	 * Creates the list for a key on first use, so every stored key maps to a non-null list; adding
	 * the same item twice keeps both entries.
	 */
	public void addChild( Object key, ConfigItemInt activeItem) {
		List childsList = (List)childs.get( key);
		if( childsList == null) {
			childsList = new ArrayList();
			childs.put( key, childsList);
		}
		childsList.add( activeItem);
	}
	
	/**
	 * Merges all keys' lists into a new list, in HashMap order across keys.
	 */
	public List getChilds() {
		List list = new ArrayList();
		for (Iterator it = childs.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			List l = (List)entry.getValue();
			list.addAll(l);
		}
		return list;
	}
	
	public List getActiveChilds() {
		return getChildList( getValue());
	}
	
	public boolean hasChilds() {
		return childs.size() > 0;
	}
	
	/**
	 * An unknown key yields a fresh empty list from getChildList, so nothing is removed.
	 */
	public void removeChild( Object key, ConfigItemInt activeItem) {
		List childsList = getChildList( key);
		childsList.remove( activeItem);
	}
	
	public void removeAllChilds() {
		childs.clear();
	}
	
	protected List getChildList( Object key) {
		List list = (List)childs.get( key);
		return list == null ? new ArrayList() : list;
	}
	
	protected Map getChildMap() {
		// Copies the map only; the child lists stay shared with this item.
		return (Map)((HashMap)childs).clone();
	}
	
	protected void setChildMap( Map childMap) {
		childs = childMap;
	}
}

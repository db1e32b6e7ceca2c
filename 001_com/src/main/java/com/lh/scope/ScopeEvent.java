package com.lh.scope;

/**
 * When a {@link ScopeListenerInt} acts upon something going on within a
 * {@link ScopeInt} it will let the {@link ScopeEvent} carrying informations
 * about what just happened. A Runnable may be attached for the listener to
 * run once it has handled the event.
 */
public class ScopeEvent {

	private ScopeInt source;

	private Object item, itemKey;

	/**
	 * Left null unless a page change passes one in.
	 */
	private Runnable runnable;

	/**
	 * Leaves key and item null; removal and page-change events use it and set what they need.
	 */
	public ScopeEvent(ScopeInt aSource) {
		this.source = aSource;
	}

	public ScopeEvent(ScopeInt source, Object itemKey, Object anItem) {
		this.source = source;
		this.itemKey = itemKey;
		this.item = anItem;
	}

	public ScopeInt getSource() {
		return source;
	}

	public Object getItem() {
		return item;
	}

	public void setItem(Object item) {
		this.item = item;
	}

	public Object getItemKey() {
		return itemKey;
	}

	public void setItemKey(Object itemKey) {
		this.itemKey = itemKey;
	}

	public void setRunnable(Runnable aRunnable) {
		this.runnable = aRunnable;
	}

	public Runnable getRunnable() {
		return runnable;
	}
}

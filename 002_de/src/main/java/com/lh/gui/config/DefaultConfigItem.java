package com.lh.gui.config;

/**
 * An AbstractConfigItem with a free text value; shown as a text field by DefaultConfigItemView.
 */
public class DefaultConfigItem extends AbstractConfigItem {
	/** Der Wert des Items */
	private Object value;

	public DefaultConfigItem(Object id, String name, Object value) {
		super(id, name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Stored as given, without type check or conversion. Null is allowed.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}

package com.lh.gui.config;

/**
 * An AbstractConfigItem with a Boolean value; shown as a check box by BooleanConfigItemView.
 * Its children are keyed by Boolean.TRUE / Boolean.FALSE.
 */
public class BooleanConfigItem extends AbstractConfigItem {
	/** Der Wert des Items */
	private Boolean value;

	public BooleanConfigItem(Object id, String name, Boolean value) {
		super(id, name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Takes a Boolean, or the text of one ("true" in any case gives true).
	 */
	public void setValue(Object value) {
		// Null stays null and does not mean false.
		if (value == null || value instanceof Boolean) {
			this.value = (Boolean) value;
		} else {
			// Only "true" in any case gives TRUE. "yes", "1" and any other text give FALSE.
			this.value = Boolean.valueOf(value.toString());
		}
	}
}

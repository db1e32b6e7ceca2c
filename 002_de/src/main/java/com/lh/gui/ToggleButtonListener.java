package com.lh.gui;

/**
 * Default listener interface for toggle button events. This interface provides a
 * one method `buttonStatusChanged(boolean)' to notify about user action with
 * toggle button control.
 */
public interface ToggleButtonListener {
	/**
	 * Notify toggle button state
	 * 
	 * @param isPressed
	 *            If true, the button is  pressed
	 */
	void buttonStatusChanged(boolean isPressed);
}

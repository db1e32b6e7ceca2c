package com.lh.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * JButton based toggle button class with multilanguage labels support (tooltips
 * and button's text) Toggle button provides basic functionality for 'two state'
 * actions and has standard 'isPressed' property to get button state. Toggle
 * button has possibility to assign Icons for 'up' and 'down' states. This icons
 * have higher priority over than text labels and by default are not used
 * (call enableIcons() to enable assigned icons)
 */

public class ToggleButton extends JButton {
	private boolean isPressed;

	// Multilanguage labels
	private String textOn;

	// Multilanguage labels
	private String textOff;

	private Icon iconOn;

	private Icon iconOff;

	private String toolTipTextOn;

	private String toolTipTextOff;

	private boolean isIconsEnabled;

	private static final String LABEL_ON = "ON";

	private static final String LABEL_OFF = "OFF";

	/**
	 * Access goes through synchronized blocks on this list, so listeners may be added or removed
	 * from other threads.
	 */
	List listenerList = new ArrayList();

	/**
	 * Default constructor
	 */
	public ToggleButton() {
		super();
		// Fires on every click, but the state only changes through setPressed. Listeners receive
		// the current isPressed, not the toggled one.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireButtonStatusChanged();
			}
		});
		// Set default button labels
		setTextOn(LABEL_ON);
		setTextOff(LABEL_OFF);
		// Must run after the labels are set so the button shows textOff as its initial text.
		disableIcons();
	}

	public void addToggleButtonListener(ToggleButtonListener l) {
		synchronized (listenerList) {
			listenerList.add(l);
		}
	}

	public void removeToggleButtonListener(ToggleButtonListener l) {
		synchronized (listenerList) {
			listenerList.remove(l);
		}
	}

	protected void fireButtonStatusChanged() {

		List clone;
		synchronized (listenerList) {
			// The listeners are iterated on a copy, so a listener may add or remove listeners
			// during notification.
			clone = new ArrayList(listenerList);
		}
		for (Iterator it = clone.iterator(); it.hasNext();) {
			ToggleButtonListener l = (ToggleButtonListener) it.next();
			l.buttonStatusChanged(isPressed());
		}

	}

	public String getToolTipText(boolean isPressed) {
		return isPressed ? toolTipTextOn : toolTipTextOff;
	}

	public String getText(boolean isPressed) {
		return isPressed ? textOn : textOff;
	}

	public Icon getIcon(boolean isPressed) {
		return isPressed ? iconOn : iconOff;
	}

	/**
	 * Only one of icon or text is updated, depending on isIconsEnabled. The tooltip is always
	 * updated and may become null if it was never set.
	 */
	public void setPressed(boolean state) {
		isPressed = state;
		if (isIconsEnabled) {
			setIcon(getIcon(state));
		} else {
			setText(getText(state));
		}
		setToolTipText(getToolTipText(state));
	}

	// Externalized properties
	public Icon getIconOff() {
		return iconOff;
	}

	public void setIconOff(Icon iconOff) {
		this.iconOff = iconOff;
	}

	public Icon getIconOn() {
		return iconOn;
	}

	public void setIconOn(Icon iconOn) {
		this.iconOn = iconOn;
	}

	public String getTextOff() {
		return textOff;
	}

	public void setTextOff(String textOff) {
		this.textOff = textOff;
		// The shown text changes only when this label matches the current state and icons are off.
		if (!isPressed && !isIconsEnabled) {
			setText(textOff);
		}
	}

	public String getTextOn() {
		return textOn;
	}

	public void setTextOn(String textOn) {
		this.textOn = textOn;
		if (isPressed && !isIconsEnabled) {
			setText(textOn);
		}
	}

	public String getToolTipTextOff() {
		return toolTipTextOff;
	}

	public void setToolTipTextOff(String toolTipTextOff) {
		this.toolTipTextOff = toolTipTextOff;
		if (!isPressed) {
			setToolTipText(toolTipTextOff);
		}
	}

	public String getToolTipTextOn() {
		return toolTipTextOn;
	}

	public void setToolTipTextOn(String toolTipTextOn) {
		this.toolTipTextOn = toolTipTextOn;
		if (isPressed) {
			setToolTipText(toolTipTextOn);
		}
	}

	public boolean isPressed() {
		return isPressed;
	}

	// Externalized properties
	public boolean isIconsEnabled() {
		return isIconsEnabled;
	}

	public void enableIcons() {
		isIconsEnabled = true;
		// Icons replace the text entirely. A null icon for the current state leaves the button
		// blank.
		this.setText(null);
		setIcon(getIcon(isPressed()));
	}

	public void disableIcons() {
		isIconsEnabled = false;
		this.setText(getText(isPressed()));
		setIcon(null);
	}
}

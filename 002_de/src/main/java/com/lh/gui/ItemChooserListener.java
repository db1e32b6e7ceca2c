package com.lh.gui;

/**
 * Interface implemented by listeners to changes in {@link ItemChooserPanel}.
 * 
 */
public interface ItemChooserListener {

	/**
	 * Called when the selected item of the chooser changes.
	 * 
	 * @param aID
	 *            the ID of the newly selected item
	 * @param aItem
	 *            the newly selected item
	 */
	public void itemChanged(Object aID, Object aItem);
}

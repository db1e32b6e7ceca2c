package com.lh.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A component which allows to choose an item.
 * 
 */
public class ItemChooserPanel extends JPanel implements ItemListener {

	private List listenerList;
	private JComboBox chooser;
	private Dimension dimension;
	private boolean locked = false;

	/**
	 * Minimal height of the GUI component.
	 */
	private static final int MIN_HEIGHT = 12;

	/**
	 * Minimal width of the GUI component.
	 */
	private static final int MIN_WIDTH = 30;

	/**
	 * Creates a new <code>ItemChooserPanel</code>.
	 */
	public ItemChooserPanel() {
		super();

		listenerList = new ArrayList();
		dimension = new Dimension(MIN_WIDTH, MIN_HEIGHT);

		createGUI();
	}

	/**
	 * Creates and lays out the GUI elements.
	 */
	protected void createGUI() {
		chooser = new JComboBox();
		chooser.addItemListener(this);

		String columns = "fill:" + dimension.getWidth() + ":grow";
		String rows = "fill:" + dimension.getHeight() + "px:grow";

		FormLayout layout = new FormLayout(columns, rows);
		PanelBuilder builder = new PanelBuilder(this, layout);
		CellConstraints cc = new CellConstraints();

		builder.add(chooser, cc.xy(1, 1));
	}

	/**
	 * Updates the GUI elements.
	 */
	protected void updateGUI() {
		chooser.repaint();
	}

	/**
	 * Adds the <code>ItemChooserListener</code> to the list of listeners.
	 * 
	 * @param l
	 *            the listener to add
	 */
	public void addItemChooserListener(ItemChooserListener l) {
		synchronized (listenerList) {
			listenerList.add(l);
		}
	}

	/**
	 * Removes the given listener from the list of listeners.
	 * 
	 * @param l
	 *            the listener to remove
	 */
	public void removeItemChooserListener(ItemChooserListener l) {
		synchronized (listenerList) {
			listenerList.remove(l);
		}
	}

	/**
	 * Fires and informs to all listeners that current Item in the chooser is changing.
	 * 
	 * @param aItem
	 *            the newly selected item
	 */
	private void fireItemChanged(final ChooserItem aItem) {
		chooser.hidePopup();
		// The combo box stays disabled after a change until setActiveItem re-enables it, so the
		// owner must confirm each selection.
		chooser.setEnabled(false);
		List clone;
		synchronized (listenerList) {
			clone = new ArrayList(listenerList);
		}
		// Listeners get a snapshot of the list, so they can add or remove listeners while being
		// notified.
		for (Iterator it = clone.iterator(); it.hasNext();)
			((ItemChooserListener) it.next()).itemChanged(aItem.getID(), aItem.getItem());
	}

	/**
	 * Request item selection.
	 * 
	 * @param index
	 *            The index of the item to select
	 */
	public void setRequestedItem(final int index) {
		if (index >= 0 && index < chooser.getModel().getSize()) {
			// Out-of-range indexes are ignored; a valid one fires itemChanged through
			// itemStateChanged unless the panel is locked.
			chooser.setSelectedIndex(index);
		}
	}

	/**
	 * Freeze an item selection.
	 * 
	 */
	public synchronized void lock() {
		locked = true;
	}

	/**
	 * Allow a item selection.
	 * 
	 */
	public synchronized void unlock() {
		locked = false;
	}

	/**
	 * Returns whether item selection is locked.
	 * 
	 * @return <code>true</code> if selection is locked, <code>false</code>
	 *         otherwise.
	 */
	public synchronized boolean isLocked() {
		return locked;
	}

	/**
	 * Returns ID of the active item.
	 * 
	 * @return ID of the active item or null if none selected
	 */
	public Object getActiveItem() {
		ChooserItem item = (ChooserItem) chooser.getSelectedItem();
		return item != null ? item.getID() : null;
	}

	/**
	 * Sets the active item with the given ID.
	 * 
	 * @param aID
	 *            the ID of the item to activate
	 */
	public boolean setActiveItem(Object aID) {
		boolean result = false;
		for (int i = 0; i < chooser.getItemCount(); i++) {
			ChooserItem item = (ChooserItem) chooser.getItemAt(i);
			// Every item with a matching ID is selected in turn, so the last match wins; null IDs
			// match only null IDs.
			if ((aID == null && item.getID() == null) || (aID != null && aID.equals(item.getID()))) {
				chooser.setSelectedItem(item);
				result = true;
			}
		}
		// Re-enabled even when no item matched.
		chooser.setEnabled(true);
		return result;
	}

	/**
	 * Adds a new item to the model.
	 * 
	 * @param aID
	 *            the ID of the item to add
	 * @param aItem
	 *            the item to add
	 */
	public void addItem(Object aID, Object aItem) {
		chooser.addItem(new ChooserItem(aID, aItem));
	}

	/**
	 * Removes all items from the model.
	 */
	public void clear() {
		chooser.removeAllItems();
	}

	/**
	 * Removes the specified object with the given ID from the model.
	 * 
	 * @param aID
	 *            the ID of the item to be removed
	 */
	public void removeItem(Object aID) {
		// Works because ChooserItem equality uses only the ID, so a probe with a null item finds
		// the stored entry.
		chooser.removeItem(new ChooserItem(aID, null));
		updateGUI();
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only the SELECTED half of the deselect/select pair is handled; while locked, selections
		// change silently without notifying listeners.
		if (e.getStateChange() == ItemEvent.SELECTED && !isLocked()) {
			ChooserItem item = (ChooserItem) chooser.getSelectedItem();
			fireItemChanged(item);
		}
	}

	/**
	 * Encapsulates an item and its associated ID.
	 * 
	 */
	private static class ChooserItem {
		private Object id;
		private Object item;

		/**
		 * Constructs a new <code>ChooserItem</code> object with the given ID and
		 * object.
		 * 
		 * @param aID
		 *            the ID to associate with the object
		 * @param aItem
		 *            the object to add to the ChooserItem
		 */
		public ChooserItem(Object aID, Object aItem) {
			id = aID;
			item = aItem;
		}

		/**
		 * Returns the object associated with this ChooserItem
		 * 
		 * @return the object associated with this ChooserItem
		 */
		public Object getItem() {
			return item;
		}

		/**
		 * Returns the ID associated with this ChooserItem.
		 * 
		 * @return the ID associated with this ChooserItem
		 */
		public Object getID() {
			return id;
		}

		/**
		 * Returns the String value of the chooser item.
		 * 
		 * @return the string value of the chooser item
		 */
		@Override
		public String toString() {
			// Throws if the item is null, since the combo box renders entries by this string.
			return item.toString();
		}

		/**
		 * Returns whether this <code>ChooserItem</code> is equal to the given object.
		 * 
		 * @param aObject
		 *            the object to compare with
		 * @return <code>true</code> if both objects are equal, <code>false</code>
		 *         otherwise
		 */
		@Override
		public boolean equals(final Object aObject) {
			if (this == aObject) return true;
			if (!(aObject instanceof ChooserItem)) return false;
			final ChooserItem chooserItem = (ChooserItem) aObject;
			// Equality and hashCode use only the ID; the item is ignored, so two entries with the
			// same ID are interchangeable.
			if (id != null ? !id.equals(chooserItem.id) : chooserItem.id != null) return false;
			return true;
		}

		/**
		 * Returns the hash code of the object.
		 * 
		 * @return the hash code of the object.
		 */
		@Override
		public int hashCode() {
			return (id != null ? id.hashCode() : 0);
		}
	}
}

/*
 * Makes a JList reorderable by drag and drop, and also accepts text dropped onto it from
 * elsewhere. The constructor registers the list as both drag source and drop target. A drag
 * gesture exports the selected value's toString text. While dragging, dragOver paints a two-pixel
 * cue line in the gap under the pointer. On drop, the text is read back and inserted into the
 * model, after first removing the old entry when the action is a move. Drops only work with a
 * DefaultListModel, because drop casts the model to that type.
 */
package com.lh.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * Drag &amp; Drop list.
 * 
 */
public class DnDJList extends JList implements Autoscroll {

	/**
	 * Creates a new <code>DnDJList</code>.
	 */
	public DnDJList() {
		super();

		// Both copy and move gestures are recognized, but only a move drop removes the dragged
		// entry from its old position.
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE,
				new ListDragGestureListener());
		new DropTarget(this, new ListDropTargetListener());
	}

	@Override
	public void autoscroll(Point cursorLocn) {
		Point topLeft = new Point(cursorLocn.x - 10, cursorLocn.y - 10);
		// scrollRectToVisible scrolls only as far as needed to show this 20-by-20 square centred
		// on the pointer, so the list shifts a little toward the edge the pointer is near.
		scrollRectToVisible(new Rectangle(topLeft, new Dimension(20, 20)));
	}

	@Override
	public Insets getAutoscrollInsets() {
		// Autoscrolling starts while the pointer is within 200 pixels of any edge.
		return new Insets(200, 200, 200, 200);
	}

	/**
	 * Handling of drag gesture event.
	 * 
	 */
	class ListDragGestureListener implements DragGestureListener {

		public void dragGestureRecognized(DragGestureEvent dge) {
			JList list = (JList) dge.getComponent();
			// Only the value at the lowest selected index is dragged, as plain text; with nothing
			// selected, no drag starts.
			Object item = list.getSelectedValue();
			if (item != null) {

				StringSelection stringItem = new StringSelection(item.toString());
				dge.startDrag(DragSource.DefaultMoveDrop, stringItem, new ListDragSourceListener());
			}
		}

	}

	class ListDragSourceListener implements DragSourceListener {

		/**
		 * Nothing is removed here, so moving an entry onto another component leaves it in this
		 * list.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
		}

		public void dragEnter(DragSourceDragEvent dsde) {
		}

		public void dragExit(DragSourceEvent dse) {
		}

		public void dragOver(DragSourceDragEvent dsde) {
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

	}

	/**
	 * Handling of drop target event.
	 * 
	 */
	class ListDropTargetListener implements DropTargetListener {

		/**
		 * Index of the cell whose gap last got a cue line; _clearCueLine reads it.
		 */
		private int lastIndex;

		/**
		 * Background colour used to paint over the cue line; it stays null until the first line is
		 * drawn, so _clearCueLine does nothing before then.
		 */
		private Color lastColor = null;

		/**
		 * Last cue line drawn; drop reads its y to decide whether a drop on the first cell goes
		 * above or below it.
		 */
		private Rectangle2D cueLine = new Rectangle2D.Float();

		public ListDropTargetListener() {
		}

		public void dragEnter(DropTargetDragEvent dtde) {
		}

		public void dragExit(DropTargetEvent dte) {
			_clearCueLine();
		}

		public void dragOver(DropTargetDragEvent dtde) {
			JList list = (JList) dtde.getDropTargetContext().getComponent();
			ListModel model = list.getModel();
			Point location = dtde.getLocation();

			// Determine where the mouse is currently located
			int index = list.locationToIndex(location);

			// locationToIndex returns -1 on an empty list, so no cue line is drawn then.
			if ((index < model.getSize()) && (index >= 0)) {
				_clearCueLine();
				lastIndex = index;
				_drawCueLine(location);
			}
		}

		public void drop(DropTargetDropEvent dtde) {
			JList list = (JList) dtde.getDropTargetContext().getComponent();
			Point location = dtde.getLocation();

			// Determine drop location within the list
			// Insert the new data, or move the existing data, as required
			int index = list.locationToIndex(location);
			Transferable transferable = dtde.getTransferable();
			Object item = null;
			try {
				item = transferable.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException | IOException e) {
			}
			if (item != null) {
				DefaultListModel model = (DefaultListModel) list.getModel();
				int size = model.getSize();
				// Dropping an entry onto the cell that already holds it changes nothing.
				if (model.indexOf(item) != index) {
					if (dtde.getDropAction() == DnDConstants.ACTION_MOVE && index >= 0
							&& index <= size) {
						int oldItemIndex = model.indexOf(item);
						// Items dragged in from outside the list are not in the model
						if (oldItemIndex >= 0) {
							model.removeElementAt(oldItemIndex);
							// The cells after the removed entry shift up by one. For example,
							// moving A onto C in [A,B,C,D]: A is removed, index drops from 2 to 1,
							// and inserting after 1 gives [B,C,A,D].
							if (oldItemIndex < index)
								index--;
						}
					}
					// size was taken before the removal, so a negative index or one past the end
					// falls back to appending.
					index = (index < size) && (index >= 0) ? index : size;
					if (index == 0) {
						Rectangle cellBounds = list.getCellBounds(index, index);
						double cellHeight = cellBounds == null ? 0 : cellBounds.getHeight();
						// The cue line sits at y 0 when it was drawn above the first cell and at
						// that cell's lower edge otherwise, so this matches what the user saw.
						if (cellBounds == null || cueLine.getBounds2D().getY() < (cellHeight / 2.0))
							_insertBefore(index, item);
						else
							_insertAfter(index, item);
					} else
						_insertAfter(index, item);
				}
			}
			dtde.dropComplete(true);
		}

		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		private void _insertBefore(int index, Object item) {
			DefaultListModel model = (DefaultListModel) getModel();
			// Out-of-range indexes are silently ignored.
			if (index >= 0 && index <= model.getSize())
				model.insertElementAt(item, index);
		}

		private void _insertAfter(int index, Object item) {
			_insertBefore(index + 1, item);
		}

		private void _drawCueLine(Point location) {
			int index = locationToIndex(location);
			Rectangle bounds = getCellBounds(index, index);
			ListCellRenderer cellRenderer = getCellRenderer();
			Component renderer = cellRenderer.getListCellRendererComponent(DnDJList.this, null, index, false, false);
			lastColor = renderer.getBackground();
			lastIndex = index;
			// The line is painted straight onto the component's graphics, so it lasts only until
			// the next repaint or erase.
			Graphics2D g = (Graphics2D) getGraphics();
			int y = bounds.y + (int) bounds.getHeight();
			// For the first cell, the line moves to the very top when the pointer is above half of
			// cell 1's top. This is the only way to place an item before the first entry.
			if (index == 0 && getModel().getSize() > 1) {
				bounds = getCellBounds(1, 1);
				int borderLine = bounds.y / 2;
				if (location.getLocation().y < borderLine)
					y = 0;
			}
			cueLine.setRect(0, y, getWidth(), 2);
			g.setColor(getSelectionBackground());
			g.fill(cueLine);
		}

		private void _clearCueLine() {
			if (lastColor != null) {
				Graphics2D g = (Graphics2D) getGraphics();
				g.setColor(lastColor);
				Rectangle2D cueLine = new Rectangle2D.Float();
				Rectangle bounds = getCellBounds(lastIndex, lastIndex);
				// Both the last cell's lower edge and the top strip are painted over, since either
				// may hold the line.
				cueLine.setRect(0, bounds.y + (int) bounds.getHeight(), getWidth(), 2);
				g.fill(cueLine);
				cueLine.setRect(0, 0, getWidth(), 2);
				g.fill(cueLine);
			}
		}
	}
}

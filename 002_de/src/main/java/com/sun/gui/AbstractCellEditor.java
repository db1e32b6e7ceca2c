package com.sun.gui;

import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

/**
 * Base of the cell editors of the tree table: keeps the editor listeners and tells them when
 * editing stops or is cancelled. Every cell is editable and selectable unless a subclass says
 * otherwise; the editor holds no value of its own.
 */
public class AbstractCellEditor implements CellEditor {

    protected EventListenerList listenerList = new EventListenerList();

    public Object getCellEditorValue() {
        return null;
    }

    public boolean isCellEditable(EventObject e) {
        return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    /**
     * Always accepts the stop. Listeners are notified before true is returned.
     */
    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener l) {
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }

    /**
     * Notifies all listeners, last added first.
     */
    protected void fireEditingStopped() {
        // The array holds pairs (listener class, listener). Stepping down by two from the end
        // visits the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                // The event is made only if some listener exists, and one instance is shared by
                // all of them.
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingStopped(event);
            }
        }
    }

    protected void fireEditingCanceled() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent event = null;
        // Same order and event handling as fireEditingStopped.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (event == null) {
                    event = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingCanceled(event);
            }
        }
    }
}

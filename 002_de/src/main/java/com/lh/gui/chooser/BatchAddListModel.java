package com.lh.gui.chooser;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractListModel;

/**
 * A list model that takes a whole collection at once and tells its listeners about it with one
 * event, instead of one event per added element.
 */
public class BatchAddListModel extends AbstractListModel {

    private ArrayList elements = new ArrayList();

    public int getSize() {
        return elements.size();
    }

    public Object getElementAt(int index) {
        return elements.get(index);
    }

    /**
     * Appends all elements of the collection, in its iteration order.
     */
    public void setElements(Collection aElements) {
        // Existing elements stay, so call clear first to replace them. Null or empty input fires
        // no event.
        if (aElements == null || aElements.isEmpty()) {
            return;
        }
        int first = elements.size();
        elements.addAll(aElements);
        // A single interval covers all new indices. With 3 elements and 2 added, 3..4 is reported.
        fireIntervalAdded(this, first, elements.size() - 1);
    }

    public void clear() {
        // The size is read before clearing so that the removed range 0..size-1 can still be
        // reported.
        int size = elements.size();
        if (size > 0) {
            elements.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }
}

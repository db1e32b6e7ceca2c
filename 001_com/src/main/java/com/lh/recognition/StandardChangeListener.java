/*
 * Listener contract whose single callback receives a StandardChangeEvent when standard data
 * changes.
 */
package com.lh.recognition;

import java.util.EventListener;

public interface StandardChangeListener extends EventListener{
    public abstract void StandarddataChanged(StandardChangeEvent
                                             supplierEvent);
}

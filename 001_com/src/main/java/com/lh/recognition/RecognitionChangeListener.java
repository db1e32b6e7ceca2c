/*
 * Listener contract whose single callback receives a RecognitionChangeEvent when recognition data
 * changes.
 */
package com.lh.recognition;

import java.util.EventListener;

public interface RecognitionChangeListener extends EventListener{
    public abstract void RecognitionDataChanged(RecognitionChangeEvent
                                             supplierEvent);
}

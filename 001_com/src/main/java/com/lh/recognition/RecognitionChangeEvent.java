/*
 * Event object carrying only its source, for recognition data change notifications.
 */
package com.lh.recognition;

import java.util.EventObject;

public class RecognitionChangeEvent extends EventObject{
    public RecognitionChangeEvent(Object source) {
        super(source);
    }
}

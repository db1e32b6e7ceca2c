/*
 * Event object carrying only its source, for standard data change notifications.
 */
package com.lh.recognition;

import java.util.EventObject;

public class StandardChangeEvent extends EventObject{
    public StandardChangeEvent(Object source) {
        super(source);
    }
}

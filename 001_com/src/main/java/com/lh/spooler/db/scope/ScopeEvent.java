/*
 * Carries the scope that raised a notification and, for item events, the item involved; page-level
 * events leave the item null.
 */
package com.lh.spooler.db.scope;

/**
 * Event with item which has triggered this event.
 *
 */
public class ScopeEvent {

    private Scope source;
    
    private Object eventItem;

    public ScopeEvent(Scope source){
        this.source = source;
    }

	public Scope getSource() {
		return source;
	}

	public Object getEventItem() {
		return eventItem;
	}

	public void setEventItem(Object eventItem) {
		this.eventItem = eventItem;
	}

	
}

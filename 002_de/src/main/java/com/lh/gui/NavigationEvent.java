/*
 * Immutable record of a navigation request: the bar that sent it, the kind of move (NEXT, PREV,
 * FIRST, LAST or DIRECT) and the requested page.
 */
package com.lh.gui;

public class NavigationEvent {
    private AbstractNavigationBar source;
    private int requestedPage;
    private EventType eventType;

    public enum EventType {
        NEXT, PREV, FIRST, LAST, DIRECT
    }

    public NavigationEvent(AbstractNavigationBar aSource, EventType aEventType, int aPage) {
        this.eventType = aEventType;
        this.requestedPage = aPage;
        this.source = aSource;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getRequestedPage() {
        return requestedPage;
    }

    public AbstractNavigationBar getSource() {
        return source;
    }
}

package de.welreren.spooler.ws.input.service;

import de.welreren.spooler.ws.input.Entity;
import de.welreren.spooler.ws.input.EntityEvent;
import de.welreren.spooler.ws.input.EntityEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * helper class for event support
 */
public abstract class AbstractService<T extends Entity> {

    /** list of event handlers */
    private List<EntityEventHandler<EntityEvent<T>>> handlers;

    /**
     * get the logging service to use
     * 
     * @return the logging service to use
     */
    protected abstract Log log();

    /**
     * helper method to fire a created event
     * 
     * @param aEntry
     *            the created entry
     */
    protected void fireCreated(T aEntry) {
        // Event codes passed to handlers: 16 for created, 32 for updated, 48 for deleted.
        fireEvent(new EntityEvent<T>(16, aEntry));
    }

    /**
     * helper method to fire an updated event
     * 
     * @param aEntry
     *            the updated entry
     */
    protected void fireUpdated(T aEntry) {
        fireEvent(new EntityEvent<T>(32, aEntry));
    }

    protected void fireDeleted(T aEntry) {
        fireEvent(new EntityEvent<T>(48, aEntry));
    }

    /**
     * Handlers are called in registration order on the caller's thread. Any throwable stops the
     * remaining handlers and is only logged, so the caller never sees it.
     */
    protected void fireEvent(EntityEvent<T> aEvent) {
        try {
            Map<String, Object> header = new HashMap<String, Object>();
            // get entity ID
            header.put("entity", aEvent.entity.getID());
            // get event
            header.put("event", aEvent.event);
            for (EntityEventHandler<EntityEvent<T>> handler : getHandlers()) {
                // handle event
                handler.onEntityEvent(aEvent);
            }
        } catch (Throwable t) {
            log().error("can not fire event", t);
        }
    }

    /**
     * get the handlers
     * 
     * @return the handlers
     */
    public List<EntityEventHandler<EntityEvent<T>>> getHandlers() {
        // Created lazily on first access, so a service with no handlers returns an empty list, not
        // null.
        if (handlers == null) {
            handlers = new ArrayList<EntityEventHandler<EntityEvent<T>>>();
        }
        return handlers;
    }

    /**
     * add an event handler that listens to received entity events
     * 
     * @param aHandler
     *            the handler
     */
    public void addHandler(EntityEventHandler<EntityEvent<T>> aHandler) {
        getHandlers().add(aHandler);
    }

    /**
     * remove an event handler
     * 
     * @param aHandler
     *            the handler
     */
    public void removeHandler(EntityEventHandler<EntityEvent<T>> aHandler) {
        // Removes only the first equal handler. A handler added twice is called twice per event
        // and needs two removals.
        getHandlers().remove(aHandler);
    }
}

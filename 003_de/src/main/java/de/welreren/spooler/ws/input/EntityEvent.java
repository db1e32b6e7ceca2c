package de.welreren.spooler.ws.input;

/**
 * Tells that an entity changed: <code>event</code> is 16 when it was created, 32 when it was
 * updated, 48 when it was deleted.
 */
public class EntityEvent<T extends Entity> {

    /** the kind of change: 16 created, 32 updated, 48 deleted */
    public final int event;

    /** the entity that changed */
    public final T entity;

    /**
     * Any int is accepted, though only 16, 32 and 48 have a meaning; the entity is kept as given.
     */
    public EntityEvent(int aEvent, T aEntity) {
        event = aEvent;
        entity = aEntity;
    }

    public String toString() {
        return "EntityEvent[" + event + "]" + entity;
    }
}

package de.welreren.spooler.ws.input;

/**
 * Listens to the events of entities.
 */
public interface EntityEventHandler<E extends EntityEvent<?>> {

    /**
     * Receives one event; E fixes which kind of entity event this handler takes.
     */
    void onEntityEvent(E aEvent);
}

package de.welreren.spooler.ws.input;

import java.io.Serializable;

/**
 * Something the input service keeps and tells about in events: it is known by its ID.
 */
public abstract class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setID; this ID is what events identify the entity by.
     */
    private String id;

    public String getID() {
        return id;
    }

    public void setID(String aID) {
        id = aID;
    }
}

package de.welreren.spooler.ws.input;

import java.io.Serializable;

/**
 * The home dir of a session, as a path relative to the work dir of the input service: the
 * session ID.
 */
public class InputSessionHomeDir implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the path relative to the work dir */
    public final String path;

    /**
     * The path is the session ID unchanged, so each session maps to one subdirectory of the work
     * dir.
     */
    public InputSessionHomeDir(String aSessionID) {
        path = aSessionID;
    }

    public String toString() {
        return path;
    }
}

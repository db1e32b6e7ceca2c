package de.welreren.spooler.ws.input;

/**
 * State of an input session: active until it is committed or rolled back.
 */
public enum InputSessionStatus {
    ACTIVE,
    TERMINATED;

    /**
     * True only for TERMINATED, i.e. after commit or rollback.
     */
    public boolean isTerminated() {
        return this == TERMINATED;
    }
}

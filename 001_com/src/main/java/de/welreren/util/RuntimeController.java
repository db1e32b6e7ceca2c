package de.welreren.util;

/**
 * Steuert einen laufenden Vorgang (Drucken, Import): ein anderer Thread setzt das Abbruch-Flag,
 * der Vorgang fragt es zwischen seinen Schritten ab.
 */
public class RuntimeController {

    /**
     * Volatile, so a flag set by another thread is seen by the running operation at its next
     * check.
     */
    private volatile boolean canceled = false;

    public RuntimeController() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean aCanceled) {
        this.canceled = aCanceled;
    }
}

package com.lh.util;

/**
 * Kleine allgemeine Hilfsfunktionen.
 */
public class Util {

    /**
     * Laesst den aktuellen Thread aMillis Millisekunden schlafen. Eine Unterbrechung beendet das
     * Warten vorzeitig, der Interrupt-Status bleibt gesetzt.
     */
    public static void sleep(long aMillis) {
        // Zero or negative waits return at once; Thread.sleep would throw for a negative value.
        if (aMillis <= 0) {
            return;
        }
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

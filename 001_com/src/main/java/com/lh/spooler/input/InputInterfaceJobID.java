package com.lh.spooler.input;

import java.io.Serializable;

/**
 * Diese Klasse definiert den Basis Datentyp für alle anderen Interface JobID
 * Klassen. <br>
 * Die wichtigste Aufgabe dieser Klasse besteht darin, Schnittstellen spezifische
 * JobId's voneinander zu trennen.
 * 
 */
public abstract class InputInterfaceJobID implements Serializable {

    private final String name;

    protected InputInterfaceJobID(String aName) {
        // A null name is rejected here because every subclass calls getName().hashCode() in its
        // constructor.
        if (aName == null) {
            throw new IllegalArgumentException("interface name can't be NULL");
        }

        name = aName;
    }

    public String getName() {
        return name;
    }
    
}

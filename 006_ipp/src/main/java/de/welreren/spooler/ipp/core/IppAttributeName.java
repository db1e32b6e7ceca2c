/*
 * Supplies the name string used by IppAttributesGroup lookups and by IppArrayAttribute's
 * constructor.
 */
package de.welreren.spooler.ipp.core;

public interface IppAttributeName {
    public String getAttributeName();
}

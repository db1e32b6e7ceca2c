/*
 * Keeps printer descriptors in memory in a TreeMap keyed by their locator, and hands out locators
 * from a counter. Every method locks on the map, so one monitor guards both the counter and the
 * map. The class is Serializable, so both fields make up the state a snapshot captures.
 */
package de.welreren.spooler.dao.printer.ram;

import de.welreren.spooler.dao.printer.PrinterDAOInt;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * In-Memory PrinterDAO.This implementation is thread safe and you can use it as
 * a kernel of a prevalent system.
 * 
 */
public class RAMPrinterDAO implements PrinterDAOInt, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Sorted by locator, so keys must be mutually comparable; enumerate and findByName walk them
     * in that order.
     */
    private SortedMap descriptors = new TreeMap();
    /**
     * Next locator value: the first getNext call returns 1, the next returns 2.
     */
    private long locatorCounter = 1L;

    public RAMPrinterDAO() {
        super();
    }

    public PrinterLocator getNext() throws Exception {
        synchronized (descriptors) {
            return new PrinterLocator(new Long(locatorCounter++));
        }
    }

    public void add(PrinterDescriptor aDescriptor) throws Exception {
        synchronized (descriptors) {
            // A descriptor whose locator is already stored replaces the old one.
            descriptors.put(aDescriptor.getPrinterLocator(), aDescriptor);
        }
    }

    public void remove(PrinterLocator aLocator) throws Exception {
        synchronized (descriptors) {
            descriptors.remove(aLocator);
        }
    }

    public void update(PrinterDescriptor aDescriptor) throws Exception {
        synchronized (descriptors) {
            // Unlike add, update requires an existing entry and throws before changing anything.
            if (!descriptors.containsKey(aDescriptor.getPrinterLocator())) {
                throw new RuntimeException("item not found: "
                    + aDescriptor.getPrinterLocator());
            }
            descriptors.put(aDescriptor.getPrinterLocator(), aDescriptor);
        }
    }

    public boolean contains(PrinterLocator aLocator) throws Exception {
        synchronized (descriptors) {
            return descriptors.containsKey(aLocator);
        }
    }

    public Collection enumerate() throws Exception {
        synchronized (descriptors) {
            // The values are copied into a new list, so later changes to the map do not show in
            // the returned collection.
            return new ArrayList(descriptors.values());
        }
    }

    public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception {
        synchronized (descriptors) {
            return (PrinterDescriptor) descriptors.get(aLocator);
        }
    }

    public PrinterDescriptor findByName(String aName) throws Exception {
        PrinterDescriptor result = null;
        synchronized (descriptors) {
            Iterator it = descriptors.values().iterator();
            // Stops at the first case-insensitive match in locator order, for example "Lab" finds
            // "LAB"; a null name or no match leaves the result null.
            while (it.hasNext() && (result == null)) {
                PrinterDescriptor descriptor = (PrinterDescriptor) it.next();
                if (descriptor.getName().equalsIgnoreCase(aName)) {
                    result = descriptor;
                }
            }
        }
        return result;
    }

}

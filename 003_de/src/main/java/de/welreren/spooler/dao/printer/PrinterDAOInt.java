package de.welreren.spooler.dao.printer;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.Collection;

/**
 * Data access to manage printers
 * 
 * 
 */
public interface PrinterDAOInt {

    /**
     * Give next free locator
     * 
     * @return The new PrinterLocator
     * @throws Exception
     */
    PrinterLocator getNext() throws Exception;

    /**
     * Add a new printer
     * 
     * @param aDescriptor
     *            The descriptor to add
     * @throws Exception
     */
    void add(PrinterDescriptor aDescriptor) throws Exception;

    /**
     * Remove a printer
     * 
     * @param aLocator
     *            The locator of the printer to remove
     * @throws Exception
     */
    void remove(PrinterLocator aLocator) throws Exception;

    /**
     * Update a printer
     * 
     * @param aDescriptor
     *            The descriptor with new values
     * @throws Exception
     */
    void update(PrinterDescriptor aDescriptor) throws Exception;

    /**
     * Give all printers
     * 
     * @return A collection containing all printers
     * @throws Exception
     */
    Collection enumerate() throws Exception;

    /**
     * Check whether a printer is stored
     * 
     * @param aLocator
     *            The locator of the printer to check
     * @return TRUE, when the printer is in store, else FALSE
     * @throws Exception
     */
    boolean contains(PrinterLocator aLocator) throws Exception;

    /**
     * Find a printer by its locator
     * 
     * @param aLocator
     *            The locator of the printer
     * @return The PrinterDescriptor when found, else NULL
     * @throws Exception
     */
    PrinterDescriptor findByLocator(PrinterLocator aLocator) throws Exception;

    /**
     * Find a printer by its name
     * 
     * @param aName
     *            The name of the printer
     * @return The PrinterDescriptor when found, else NULL
     * @throws Exception
     */
    PrinterDescriptor findByName(String aName) throws Exception;

}

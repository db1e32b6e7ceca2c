package de.welreren.spooler.ws.input.dao;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.InputSessionStatus;

import java.util.List;

/**
 * Verbindung zum Container für Input-Session Daten
 * 
 * 
 */
public interface InputSessionDAO
{
    void insert(InputSession aEntry) throws Exception;

    /**
     * Returns null when no session has this ID, in the RAM implementation.
     */
    InputSession selectByID(String aID) throws Exception;

    List<InputSession> selectAll() throws Exception;

    /**
     * selektiert alle Sessions mit bestimmten Status values
     */
    List<InputSession> selectByStatus(InputSessionStatus aStatus) throws Exception;

    /**
     * In the RAM implementation, update throws for an unknown ID and insert throws for a duplicate
     * ID.
     */
    void update(InputSession aEntry) throws Exception;

    void delete(String aID) throws Exception;

}

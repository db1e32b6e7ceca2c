package de.welreren.spooler.ws.input;

import de.welreren.spooler.ws.input.exception.InputException;

import java.io.File;

/**
 * Creates, finds and deletes the home dirs the job-data of sessions is received into.
 */
public interface InputSessionHomeDirService {

    /**
     * creates the home dir of a session; fails if it exists already
     */
    InputSessionHomeDir create(String aSessionID) throws InputException;

    /**
     * deletes the home dir of a session with its content
     * 
     * @return <b>true</b> if it was deleted
     */
    boolean delete(String aSessionID) throws InputException;

    /**
     * the home dir of a session
     */
    InputSessionHomeDir get(String aSessionID);

    /**
     * the directory of a home dir in the file system
     */
    File localize(InputSessionHomeDir aHomeDir);
}

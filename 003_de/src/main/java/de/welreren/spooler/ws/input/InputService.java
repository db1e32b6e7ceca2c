package de.welreren.spooler.ws.input;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.input.exception.InputException;

import java.net.URL;
import java.util.Map;

/**
 * The input service: a client opens a session, adds the URLs of its job data, which the spooler
 * pulls into the session, and commits the session to a job once all data is received.
 */
public interface InputService {

    /**
     * create a session
     * 
     * @return the ID of the new session
     */
    String create() throws InputException;

    /**
     * add a URL of a content to process
     * 
     * @param aID
     *            the ID of the session
     * @param aName
     *            the name of the job-data
     * @param aURL
     *            the URL to add
     */
    void addURL(String aID, String aName, URL aURL) throws InputException;

    /**
     * retrieve the transaction status of a session
     */
    TransactionStatus getStatus(String aID) throws InputException;

    /**
     * allocate a Spooler job for a session
     */
    JobLocator allocate(String aID) throws InputException;

    /**
     * commit a session: the job-data of the given name becomes the data of the job, the
     * properties its variables
     */
    JobLocator commit(String aID, String aName, Map<String, String> aProperties) throws InputException;

    /**
     * roll-back a session
     */
    void rollback(String aID, String aMessage) throws InputException;
}

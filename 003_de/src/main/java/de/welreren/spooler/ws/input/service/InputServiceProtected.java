package de.welreren.spooler.ws.input.service;

import de.welreren.spooler.ws.input.InputService;
import de.welreren.spooler.ws.input.JobDataStatus;
import de.welreren.spooler.ws.input.exception.InputException;

/**
 * additional interface of the input service to be used internally by the
 * transfer driver handler
 */
public interface InputServiceProtected extends InputService {
    /**
     * (re-)set the state of the managed aspect.
     * 
     * @param aID
     *            the ID of the session
     * @param aName
     *            the name of the job-data to update
     * @param aStatus
     *            the status to set
     */
    public void setJobDataStatus(String aID, String aName, JobDataStatus aStatus) throws InputException;
}

package de.welreren.spooler.ws.input;

/**
 * Transfer state of one job-data of a session.
 */
public enum JobDataStatus {
    /** added, not transferred yet */
    NEW,
    /** transfer running */
    RECEIVING,
    /** transferred completely */
    RECEIVED,
    /** transfer failed or interrupted */
    CANCELLED
}

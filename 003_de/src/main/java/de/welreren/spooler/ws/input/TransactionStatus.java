package de.welreren.spooler.ws.input;

/**
 * State of a session as a whole, as the client sees it before committing.
 */
public enum TransactionStatus {
    /** no job-data yet */
    NEW,
    /** job-data still being transferred */
    RUNNING,
    /** all job-data received */
    READY_TO_COMMIT,
    /** session unknown, terminated, or a transfer failed */
    ERROR
}

/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input;

/** State of a request while its job data is transferred. */
public enum RequestBodyStatus {
    /** job data still being transferred */
    PROCESSING,
    /** all job data transferred, the request can be completed */
    READY,
    /** a transfer failed or the request was aborted */
    ERROR
}

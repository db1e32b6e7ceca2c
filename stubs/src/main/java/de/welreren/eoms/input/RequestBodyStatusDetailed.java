/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input;

/** The state of a request and a text telling why. */
public class RequestBodyStatusDetailed {

    public final RequestBodyStatus status;
    public final String detail;

    public RequestBodyStatusDetailed(RequestBodyStatus aStatus, String aDetail) {
        status = aStatus;
        detail = aDetail;
    }
}

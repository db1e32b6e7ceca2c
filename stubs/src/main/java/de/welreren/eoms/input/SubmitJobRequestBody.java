/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input;

/** The answer to a completed submit request: the ID of the job made from it. */
public class SubmitJobRequestBody {

    private final String jobID;

    public SubmitJobRequestBody(String aJobID) {
        jobID = aJobID;
    }

    public String getJobID() {
        return jobID;
    }
}

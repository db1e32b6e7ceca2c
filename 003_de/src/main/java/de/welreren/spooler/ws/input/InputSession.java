package de.welreren.spooler.ws.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session of the input service: its state, its job-data, the job allocated for it and the
 * session properties.
 */
public class InputSession extends Entity {

    private static final long serialVersionUID = 1L;

    private InputSessionStatus status;
    private String jobID;
    /**
     * Job-data stays in the order added; lookups by name scan it, so with duplicate names the
     * first one added wins.
     */
    private final List<JobData> data = new ArrayList<JobData>();
    private final Map<String, String> properties = new HashMap<String, String>();

    public InputSessionStatus getStatus() {
        return status;
    }

    public void setStatus(InputSessionStatus aStatus) {
        status = aStatus;
    }

    /**
     * @return the allocated job as locator text, or null before allocation
     */
    public String getJobID() {
        return jobID;
    }

    public void setJobID(String aJobID) {
        jobID = aJobID;
    }

    /**
     * Returns the live map, not a copy: changes go straight into the session.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return a copy of the job-data list, in the order added
     */
    public synchronized List<JobData> getDataAsList() {
        return new ArrayList<JobData>(data);
    }

    public synchronized void addJobData(JobData aData) {
        data.add(aData);
    }

    public synchronized boolean hasJobData(String aName) {
        return findJobDataByName(aName) != null;
    }

    /**
     * Linear scan under the session lock; returns the first job-data of that name, or null if none
     * matches.
     */
    public synchronized JobData findJobDataByName(String aName) {
        for (JobData next : data) {
            if (next.getName().equals(aName)) {
                return next;
            }
        }
        return null;
    }

    public String toString() {
        // Prints a copy of the data list, so it holds the session lock only while copying.
        return "InputSession[" + getID() + "][" + status + "] job[" + jobID + "] data" + getDataAsList();
    }
}

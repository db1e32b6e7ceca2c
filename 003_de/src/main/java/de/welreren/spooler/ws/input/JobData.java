package de.welreren.spooler.ws.input;

import java.io.Serializable;
import java.net.URL;

/**
 * One piece of data of a session: its name in the session home dir, the URL it is pulled from
 * and the state of that transfer.
 */
public class JobData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private URL url;
    private JobDataStatus status;

    /**
     * Name and URL are set only here and never change afterwards; only the status is updated
     * later.
     */
    public static JobData createNew(String aName, URL aURL, JobDataStatus aStatus) {
        JobData data = new JobData();
        data.name = aName;
        data.url = aURL;
        data.status = aStatus;
        return data;
    }

    public String getName() {
        return name;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Status access is synchronized, as status is the only field that changes after creation.
     */
    public synchronized JobDataStatus getStatus() {
        return status;
    }

    public synchronized void setStatus(JobDataStatus aStatus) {
        status = aStatus;
    }

    public String toString() {
        return "JobData[" + name + "][" + url + "][" + getStatus() + "]";
    }
}

/*
 * Job id of the LPD input interface, keyed by a job name; equals compares job names only, which
 * fits the cached hash because every instance carries the same interface name.
 */
package com.lh.spooler.input;

public class LPDInterfaceJobID extends InputInterfaceJobID {
    
    public final static String NAME = "LPD";
    
    private final String jobName;
    
    private final int hash;

    public LPDInterfaceJobID(String aJobName) {
        super(NAME);
        
        this.jobName = aJobName;

        // aJobName must not be null, because its hashCode is taken here.
        int result = 17;
        result = 37 * result + getName().hashCode();
        result = 37 * result + jobName.hashCode();
        
        hash = result;
    }

    
    public String getJobName() {
        return jobName;
    }

    
    public int hashCode() {
        return hash;
    }

    
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof LPDInterfaceJobID)) {
            return ((LPDInterfaceJobID) obj).jobName.equals(jobName);
        }
        
        return false;
    }
}

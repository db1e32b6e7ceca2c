/*
 * Immutable, serializable pair of a job locator and its input interface job ID. ImportCore_3_2
 * passes both to the job list and uses the locator alone to look up the job's queue and whether it
 * is active.
 */
package de.welreren.util.core.migration.version_3_2;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;

import java.io.Serializable;

public class CoreDataItem implements Serializable {
    
    private static final long serialVersionUID = 0L;
    
    private final JobLocator jobLocator;
    
    private final InputInterfaceJobID interfaceJobID;
    
    public CoreDataItem(JobLocator aJobLocator, InputInterfaceJobID aInterfaceJobID) {
        interfaceJobID = aInterfaceJobID;
        jobLocator = aJobLocator;
        
    }
    
    public InputInterfaceJobID getInterfaceJobID() {
        return interfaceJobID;
    }
    
    public JobLocator getJobLocator() {
        return jobLocator;
    }
}

/*
 * Job id for the OMS2OMS interface, made of a receiver descriptor and a job locator, both of which
 * the constructor requires to be non-null. The hash combines interface name, descriptor and
 * locator once at construction, and equals requires both parts to be equal, so these ids work as
 * map keys as long as those two types keep their own equals and hashCode consistent.
 */
package com.lh.spooler.input;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

public class OMS2OMSInterfaceJobID extends InputInterfaceJobID {

    private static final long serialVersionUID = 0L;
    public static final String NAME = "OMS2OMS";

    private final OMS2OMSReceiverDescriptor sourceDescriptor;
    private final JobLocator jobLocator;

    private final int hash;

    public OMS2OMSInterfaceJobID(OMS2OMSReceiverDescriptor aSourceDescriptor, JobLocator aLocator) {
        super(NAME);

        if (aSourceDescriptor == null) {
            throw new IllegalArgumentException("source descriptor can't be NULL");
        }

        if (aLocator == null) {
            throw new IllegalArgumentException("job-locator can't be NULL");
        }

        sourceDescriptor = aSourceDescriptor;
        jobLocator = aLocator;

        // init hash
        int result = 17;
        result = 37 * result + getName().hashCode();
        result = 37 * result + aSourceDescriptor.hashCode();
        result = 37 * result + aLocator.hashCode();
        // The hash is not recomputed later, so it reflects the descriptor's and locator's hash
        // codes at this moment.
        hash = result;
    }

    public OMS2OMSReceiverDescriptor getSourceDescriptor() {
        return sourceDescriptor;
    }

    public JobLocator getJobLocator() {
        return jobLocator;
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof OMS2OMSInterfaceJobID)) {
            OMS2OMSInterfaceJobID toCompare = (OMS2OMSInterfaceJobID) obj;

            return toCompare.sourceDescriptor.equals(sourceDescriptor) &&
                   toCompare.jobLocator.equals(jobLocator);
        }

        return false;
    }

    public String toString() {
        // Renders as descriptor@locator, using each part's own toString.
        return sourceDescriptor.toString() + "@" + jobLocator;
    }
}

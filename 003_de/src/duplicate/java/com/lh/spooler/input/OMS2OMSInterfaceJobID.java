/*
 * Identifies an input job received over OMS2OMS by pairing a receiver descriptor with a job
 * locator, and the constructor requires both to be non-null. Equality needs both parts to be
 * equal, and the hash mixes both parts with the interface name, computed once at construction.
 */
package com.lh.spooler.input;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

public class OMS2OMSInterfaceJobID extends InputInterfaceJobID {
	
	private static final long serialVersionUID = 0l;
	public static final String NAME = "OMS2OMS";
	// datamembers
	//----------------
	private final OMS2OMSReceiverDescriptor sourceDescriptor;
	private final JobLocator jobLocator;
	private final int hash;
	
	// interface
	//-----------------
	public OMS2OMSInterfaceJobID(OMS2OMSReceiverDescriptor aSourceDescriptor, JobLocator aLocator) {
		super(NAME);
		if (aSourceDescriptor == null) {
			throw new IllegalArgumentException("source descriptor can't be NULL");
		}
		if (aLocator == null) {
			throw new IllegalArgumentException("job-locator can't be NULL");
		}
		this.sourceDescriptor = aSourceDescriptor;
		this.jobLocator = aLocator;
		// The hash is built once: start at 17, then 37*result plus each part's hashCode, so it
		// reflects the parts' hashCodes as they were at construction time.
		int result = 17;
		result = 37*result + getName().hashCode();
		result = 37*result + aSourceDescriptor.hashCode();
		result = 37*result + aLocator.hashCode();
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
	
	public boolean equals(Object aCompare) {
		if (aCompare instanceof OMS2OMSInterfaceJobID) {
			OMS2OMSInterfaceJobID toCompare = (OMS2OMSInterfaceJobID)aCompare;
			return toCompare.sourceDescriptor.equals(this.sourceDescriptor) 
				&& toCompare.jobLocator.equals(this.jobLocator);
		} else {
			return false;
		}
	}
	
	/**
	 * Renders as descriptor@locator, using each part's own toString.
	 */
	public String toString() {
		return sourceDescriptor.toString() + "@" + jobLocator;
	}
}

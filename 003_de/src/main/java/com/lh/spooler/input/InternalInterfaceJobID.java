/*
 * Identifies an internally created input job by its job name under the interface name INTERNAL;
 * equality compares job names only.
 */
package com.lh.spooler.input;

import javax.annotation.Nonnull;

public class InternalInterfaceJobID extends InputInterfaceJobID {
	
	public static final String NAME = "INTERNAL";
	
	// datamembers
	//------------
	private final String jobName;
	private final int hash;
	
		
	// interface
	//----------
	
	/**
	 * @param aJobName - not null
	 */
	public InternalInterfaceJobID(@Nonnull String aJobName) {
		super(NAME);
		this.jobName=aJobName;
		// The hash is fixed at construction from getName() and the job name; the @Nonnull contract
		// matters because a null name fails here with a NullPointerException.
		int result = 17;
		result = 37*result + getName().hashCode();
		result = 37*result + jobName.hashCode();
		hash = result;
	}
	

	@Nonnull 
	public String getJobName() {
		return jobName;
	}

	/**
	 * @return Returns the hash.
	 */
	public int hashCode() {
		return hash;
	}

	public boolean equals(Object aCompare) {
		if (aCompare instanceof InternalInterfaceJobID) {
			return ((InternalInterfaceJobID)aCompare).jobName.equals(jobName);
		} else {
			return false;
		}
	}
}

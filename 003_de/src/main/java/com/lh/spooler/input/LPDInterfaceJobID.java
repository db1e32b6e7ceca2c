/*
 * Identifies a job received through the LPD interface by its job name; equality compares job names
 * only.
 */
package com.lh.spooler.input;

public class LPDInterfaceJobID extends InputInterfaceJobID {
	
	public static final String NAME = "LPD";
	
	// datamembers
	//------------
	private final String jobName;
	private final int hash;
	
	
	// interface
	//----------
	
	/**
	 * @param aJobName - not null
	 */
	public LPDInterfaceJobID(String aJobName) {
		super(NAME);
		this.jobName=aJobName;
		// The hash is computed once from getName() and the job name using 17 and 37; a null name
		// throws a NullPointerException here.
		int result = 17;
		result = 37*result + getName().hashCode();
		result = 37*result + jobName.hashCode();
		hash = result;
	}
	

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
		if (aCompare instanceof LPDInterfaceJobID) {
			return ((LPDInterfaceJobID)aCompare).jobName.equals(jobName);
		} else {
			return false;
		}
	}
}

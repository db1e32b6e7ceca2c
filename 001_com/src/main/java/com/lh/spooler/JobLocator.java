/*
 * Immutable key pairing an info-job ID with a job ID, used for map lookups across the spooler.
 * Both IDs are required, and the hash is computed once in the constructor. Equality compares both
 * IDs, while compareTo orders by job ID alone. compareTo also accepts a bare Long, so locators
 * with equal job IDs compare as 0 even when their info-job IDs differ. toString produces
 * "[info:job]", which valueOf parses back. A locator whose two IDs are equal addresses the info
 * job itself.
 */
package com.lh.spooler;

import java.io.Serializable;

public class JobLocator implements Serializable, Comparable {

	private static final long serialVersionUID = 0l;

	private final Long jobID;
	private final Long infoJobID;
	private final int hash;
	private String stringTrace;
	
	public JobLocator(Long aInfoJobID, Long aJobID) {
		super();

		if (aInfoJobID == null) {
			throw new RuntimeException("info-job's ID cant' be NULL");
		}

		if (aJobID == null) {
			throw new RuntimeException("spool-job's ID cant' be NULL");
		}

		this.infoJobID = aInfoJobID;
		this.jobID = aJobID;

		// Standard 17/37 combination, with each long folded to an int by XOR with its upper 32
		// bits.
		int result = 17;
		result = 37 * result + (int) (infoJobID ^ (infoJobID >>> 32));
		result = 37 * result + (int) (jobID ^ (jobID >>> 32));
		hash = result;
	}

	public Long getInfoJobID() {
		return infoJobID;
	}

	public Long getJobID() {
		return jobID;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof JobLocator)) {
			return false;
		} else {
			JobLocator locator = (JobLocator) obj;
			return jobID.longValue() == locator.jobID.longValue() && infoJobID.longValue() == locator.infoJobID.longValue();
		}
	}

	public int hashCode() {
		return hash;
	}

	public JobLocator getInfoJobLocator() {
		// An info job's own locator uses its ID in both positions.
		return new JobLocator(infoJobID, infoJobID);
	}

	public boolean isInfoJobLocator() {
		return this.infoJobID.equals(this.jobID);
	}
	
	public boolean isValide(){
		return this.infoJobID>0 && this.jobID>0;
	}
	
	public String toString() {
		// Built lazily and cached; the field is not final, so it can be filled after construction.
		if (stringTrace==null){
			stringTrace = "[" + infoJobID + ":" + jobID + "]";
		}
		return stringTrace;
	}
	public int compareTo(Object obj) {
		if (obj instanceof Long) {
			final Long id = (Long) obj;
			if (this.jobID > id) {
				return 1;
			} else if (this.jobID < id) {
				return -1;
			}
		} else if (obj instanceof JobLocator) {
			final JobLocator locator = (JobLocator) obj;
			if (this.jobID > locator.getJobID()) {
				return 1;
			} else if (this.jobID < locator.getJobID()) {
				return -1;
			}
		}
		return 0;
	}

	/**
	  * Parses a locator in the form "[infoJobID:jobID]".
	  */
	public static JobLocator valueOf(String aString) {
			// The first and last characters are stripped and the rest is split at the first colon;
			// for example, "[3:7]" gives s = "3:7", idx = 1, info-job 3 and job 7.
			String s = aString.substring(1, aString.length() - 1);
			int idx = s.indexOf(':');
			
			return new JobLocator(new Long(s.substring(0, idx)), new Long(s.substring(idx + 1)));
	}
}

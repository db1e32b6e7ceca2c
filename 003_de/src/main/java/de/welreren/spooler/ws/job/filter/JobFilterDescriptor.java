package de.welreren.spooler.ws.job.filter;

import java.io.Serializable;

/**
 * Serializable ID and name pair naming a job filter; getAllJobsFilterDescriptor builds a new
 * instance with ID ALL_JOBS and the placeholder name "-- no filter --" on each call.
 */
public class JobFilterDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String ALL_JOBS = "all-jobs-filter";
	
	private String id;
	private String name;
	
	public String getID() {
		return id;
	}
	
	public void setID(String aID) {
		id = aID;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		name = aName;
	}
	
	public static JobFilterDescriptor getAllJobsFilterDescriptor() {
		JobFilterDescriptor d = new JobFilterDescriptor();
		d.setID(ALL_JOBS);
		d.setName("-- no filter --");
		return d;
	}
}

package de.welreren.spooler.ws.job.filter;

import java.util.List;

/**
 * Contract for looking up job filters and their descriptors by user or by ID, and for creating or
 * protracting a filter by ID.
 */
public interface JobFilterService {

	public List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception;
	public JobFilterDescriptor getDescriptorByID(String aID) throws Exception;
	
	public JobFilter getByID(String aID) throws Exception;
	public JobFilter createOrProtract(String aID) throws Exception;
	
	public JobFilter protract(String aID) throws Exception;
	
}

/*
 * Contract for listing job-filter descriptors, creating or extending job filters, running paged
 * live queries over a filter and releasing those queries.
 */
package de.welreren.spooler.ws.job.filter;

import de.welreren.spooler.ws.query.LiveQueryID;

import java.util.List;

import org.springframework.security.core.AuthenticationException;

public interface JobFilterService {

	List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception;
	
	JobFilterDescriptor getDescriptorByID(String aDescriptorID) throws Exception;
	
	JobFilter getByID(String aID) throws Exception;
	
	JobFilter createOrProtract(String aDescriptorID) throws Exception;
	
	JobFilter protract(String aFilterID) throws Exception;
	
	// can throw an AuthenticationException - meaning that the session-token 
	// of the request is unknown
	JobFilterResponse queryJobFilter(JobFilterRequest aRequest) throws Exception;
	
	/**
	 * Declares only AuthenticationException, unlike the other methods.
	 */
	void releaseLiveQuery(LiveQueryID aID) throws AuthenticationException;
	
}

/*
 * Remote operations on job filters: list and resolve descriptors, create a filter from a
 * descriptor ID, extend its life, and read its status and matched jobs, either all of them or by
 * range.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import java.util.List;

public interface JobFilterServiceRemote {

	List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception;

	JobFilterDescriptor getDescriptorByID(String aDescriptorID) throws Exception;

	String create(String aDescriptorID) throws Exception;

	void protract(String aFilterID) throws Exception;

	JobFilterStatus getStatus(String aFilterID) throws Exception;

	List<JobLocator> getJobs(String aFilterID) throws Exception;

	List<JobLocator> getJobsByRange(String aFilterID, int aOffset, int aLimit) throws Exception;

}

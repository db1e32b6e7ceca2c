/*
 * Passes each remote call to the JobFilterService set by setTarget, which must be set before any
 * call. create returns only the ID from createOrProtract, so repeated calls for one descriptor
 * return the ID of the filter already running. The status and job queries look the filter up by ID
 * and throw "unknown filter" when it is gone, for example after the service cleared all filters on
 * a user change.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import java.util.List;

import org.apache.log4j.Logger;

public class JobFilterServiceRemoteImpl implements JobFilterServiceRemote {

	private static final Logger log = Logger.getLogger("spooler.ws.job-filter-service-remote");

	private JobFilterService target;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	@Override
	public List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception {
		return target.getDescriptorsByUser(aUser);
	}

	@Override
	public JobFilterDescriptor getDescriptorByID(String aDescriptorID) throws Exception {
		return target.getDescriptorByID(aDescriptorID);
	}

	@Override
	public String create(String aDescriptorID) throws Exception {
		return target.createOrProtract(aDescriptorID).getID();
	}

	@Override
	public void protract(String aFilterID) throws Exception {
		// The extended filter that comes back is discarded; a missing ID makes the target throw.
		target.protract(aFilterID);
	}

	@Override
	public JobFilterStatus getStatus(String aFilterID) throws Exception {
		JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		return filter.getStatus();
	}

	@Override	
	public List<JobLocator> getJobs(String aFilterID) throws Exception {
		JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		return filter.selectAll();
	}

	@Override
	public List<JobLocator> getJobsByRange(String aFilterID, int aOffset, int aLimit) throws Exception {
		JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		// Offset and limit reach selectByRange unchanged; any range checks belong to the filter.
		return filter.selectByRange(aOffset, aLimit);
	}

	public void setTarget(JobFilterService aTarget) {
		target = aTarget;
	}
	
}

/*
 * Exposes job-filter operations remotely by forwarding each call to the JobFilterService in
 * target, which setTarget must supply before any service method runs. create hands back only the
 * ID of the filter that createOrProtract returns. The lookups by filter ID turn an unknown ID into
 * a generic Exception instead of returning null. start and stop only log.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.query.LiveQueryID;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.security.core.AuthenticationException;

public class JobFilterServiceRemoteImpl implements JobFilterServiceRemote {
	
	private final static Logger log = Logger.getLogger("spooler.ws.job-filter-service-remote");
	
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
		// Only the ID of the returned filter reaches the caller, and getStatus, getJobs and
		// getJobsByRange look the filter up again by that ID.
		return target.createOrProtract(aDescriptorID).getID();
	}

	@Override
	public void protract(String aFilterID) throws Exception {
		target.protract(aFilterID);
	}
	
	@Override
	public JobFilterStatus getStatus(String aFilterID) throws Exception {
		// getByID yields null for an unknown ID, and this check turns that into an Exception
		// naming the ID, as getJobs and getJobsByRange also do.
		final JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		return filter.getStatus();
	}

	@Override
	public List<JobLocator> getJobs(String aFilterID) throws Exception {
		final JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		return filter.selectAll();
	}
	@Override
	public List<JobLocator> getJobsByRange(String aFilterID, int aOffset, int aLimit) throws Exception {
		final JobFilter filter = target.getByID(aFilterID);
		if (filter == null) {
			throw new Exception("unknown filter[" + aFilterID + "]");
		}
		// Offset and limit pass straight to the filter, with no checks here.
		return filter.selectByRange(aOffset, aLimit);
	}

	public void setTarget(JobFilterService aTarget) {
		this.target = aTarget;
	}
	
	@Override
	public JobFilterResponse queryJobFilter(JobFilterRequest aRequest) throws Exception {
		return target.queryJobFilter(aRequest);
	}
	@Override
	public void releaseLiveQuery(LiveQueryID aID) throws AuthenticationException {
		target.releaseLiveQuery(aID);
	}

}

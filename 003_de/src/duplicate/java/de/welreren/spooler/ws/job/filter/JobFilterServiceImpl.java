/*
 * Turns each user's client filters from the spooler's user service into job-filter descriptors,
 * and keeps running JobFilter instances in a map keyed by a generated ID. A descriptor ID is
 * either the fixed "all-jobs-filter" or "user@filterID". createOrProtract reuses the running
 * filter for a descriptor, or resolves the descriptor and starts a new filter. start must run
 * before any other call, because it creates the map and registers this object as a user listener.
 * Adding, updating or deleting a user, or an XML update, stops and discards every running filter.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.User;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.user.UserServiceListenerInt;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JobFilterServiceImpl implements JobFilterService, UserServiceListenerInt {

	private static final Logger log = Logger.getLogger("spooler.ws.job-filter-service");

	private SpoolerFactory factory;

	/**
	 * Keyed by the JobFilter ID ("filter-" plus the system service's next number), not by
	 * descriptor, so a lookup by descriptor scans all values. Null until start runs.
	 */
	private Map<String, JobFilter> filters;

	public void start() throws Exception {
		filters = new HashMap<String, JobFilter>();
		factory.getSpooler().getUserService().addListener(this);
		log.info("started");
	}

	public void stop() {
		factory.getSpooler().getUserService().removeListner(this);
		log.info("stopped");
	}

	/**
	 * Only the name is taken from the client filter; the ID is passed in by the caller.
	 */
	private JobFilterDescriptor buildJobDescriptor(String aDescriptorID, ClientFilter aFilter) {
		JobFilterDescriptor d = new JobFilterDescriptor();
		d.setID(aDescriptorID);
		d.setName(aFilter.getName());
		return d;
	}

	private List<ClientFilter> getLegacyFiltersByUserName(String aUser) throws Exception {
		User user = factory.getSpooler().getUserService().getUser(aUser);
		List<ClientFilter> legacyFilters = new ArrayList<ClientFilter>();
		// An unknown user yields an empty list; a known user's filters are copied into a new list.
		if (user != null) {
			legacyFilters = new ArrayList<ClientFilter>(user.getFilters());
		}
		return legacyFilters;
	}

	private ClientFilter getLegacyFilterByDescriptorID(String aFilterDescriptor) throws Exception {
		if ("all-jobs-filter".equals(aFilterDescriptor)) {
			// The all-jobs filter belongs to no user: it is built on the spot and accepts every
			// object.
			ClientFilter filter = new ClientFilter() {
				@Override
				public boolean accept(Object aObject) {
					return true;
				}
			};
			filter.setID("all-jobs-filter");
			filter.setName("-- no filter --");
			return filter;
		} else {
			String userName = getUserFromLegacyUniqueID(aFilterDescriptor);
			User user = factory.getSpooler().getUserService().getUser(userName);
			if (user == null) {
				throw new Exception("unknown user: " + userName);
			}
			String legacyFilterID = getFilterIDFromLegacyUniqueID(aFilterDescriptor);
			// May return null when the user has no such filter; addFilter turns that into an
			// exception.
			return user.getFilterByID(legacyFilterID);
		}
	}

	private String buildLegacyFilterUniqueID(String aUser, ClientFilter aFilter) throws Exception {
		// The name must not contain '@', because parsing splits at the first '@'. For example user
		// "ops" and filter "a@b" give "ops@a@b", which splits back into "ops" and "a@b".
		if (aUser.indexOf("@") >= 0) {
			throw new Exception("user name contains \"@\"");
		}
		return aUser + "@" + aFilter.getID(); 
	}

	private String getUserFromLegacyUniqueID(String aID) throws Exception {
		int pos = aID.indexOf("@");
		// Returns null when there is no '@' or the user part is empty, as for "@7".
		if (pos <= 0) {
			return null;
		} else {
			return aID.substring(0, pos);
		}
	}

	private String getFilterIDFromLegacyUniqueID(String aID) throws Exception {
		int pos = aID.indexOf("@");
		// Returns null when there is no '@' or nothing follows it, as for "ops@".
		if (pos < 0 || pos + 1 == aID.length()) {
			return null;
		} else {
			return aID.substring(pos + 1, aID.length());
		}
	}

	@Override
	public List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception {
		List<JobFilterDescriptor> list = new ArrayList<JobFilterDescriptor>();
		// The all-jobs descriptor always comes first, even for an unknown user.
		list.add(JobFilterDescriptor.getAllJobsFilterDescriptor());
		for (ClientFilter next : getLegacyFiltersByUserName(aUser)) {
			list.add(buildJobDescriptor(buildLegacyFilterUniqueID(aUser, next), next));
		}
		return list;
	}

	@Override
	public JobFilterDescriptor getDescriptorByID(String aDescriptorID) throws Exception {
		if ("all-jobs-filter".equals(aDescriptorID)) {
			return JobFilterDescriptor.getAllJobsFilterDescriptor();
		} else {
			// Unlike getLegacyFilterByDescriptorID, this returns null instead of throwing when the
			// user or the filter is not found.
			User user = factory.getSpooler().getUserService().getUser(getUserFromLegacyUniqueID(aDescriptorID));
			ClientFilter legacyFilter = null;
			if (user != null) {
				legacyFilter = user.getFilterByID(getFilterIDFromLegacyUniqueID(aDescriptorID));
			}
			if (legacyFilter == null) {
				return null;
			} else {
				return buildJobDescriptor(aDescriptorID, legacyFilter);
			}
		}
	}

	private JobFilter getFilterByDescriptor(String aDescriptor) throws Exception {
		for (JobFilter next : filters.values()) {
			// Compares descriptor ID strings, and the first match wins.
			if (next.getDescriptor().equals(aDescriptor)) {
				return next;
			}
		}
		return null;
	}

	private JobFilter addFilter(JobFilterDescriptor aDescriptor) throws Exception {
		ClientFilter legacyFilter = getLegacyFilterByDescriptorID(aDescriptor.getID());
		if (legacyFilter == null) {
			throw new Exception("can't load legacy-filter by filter-descriptor: " + aDescriptor.getID());
		}
		JobFilter filter = new JobFilter();
		filter.setID("filter-" + factory.getSpooler().getSystemService().getNext());
		filter.setDescriptor(aDescriptor.getID());
		filter.setFactory(factory);
		filter.setLegacyFilter(legacyFilter);
		// The filter is started before it is stored, so the map holds only started filters.
		filter.start();
		filters.put(filter.getID(), filter);
		return filter;
	}

	private void deleteFilterByDescriptor(String aDescriptor) throws Exception {
		JobFilter filter = getFilterByDescriptor(aDescriptor);
		if (filter != null) {
			filters.remove(filter.getID());
		}
	}

	@Override
	public synchronized JobFilter createOrProtract(String aDescriptorID) throws Exception {
		JobFilter filter = getFilterByDescriptor(aDescriptorID);
		if (filter == null) {
			JobFilterDescriptor descriptor = getDescriptorByID(aDescriptorID);
			if (descriptor == null) {
				throw new Exception("cannot create filter[" + aDescriptorID + "]");
			}
			filter = addFilter(descriptor);
		} else {
			filter.protract();
		}
		return filter;
	}

	@Override
	public synchronized JobFilter getByID(String aID) throws Exception {
		return filters.get(aID);
	}

	@Override
	public synchronized JobFilter protract(String aFilterID) throws Exception {
		JobFilter filter = filters.get(aFilterID);
		if (filter != null) {
			// Throws when the ID is absent, for example after a user change cleared all filters.
			return filter.protract();
		}
		throw new Exception("filter does not exist[" + aFilterID + "]");
	}

	private synchronized void killAllFilters() {
		// Synchronized with createOrProtract, getByID and protract, so none of them sees a
		// half-cleared map.
		for (JobFilter next : filters.values()) {
			next.stop();
		}
		filters.clear();
	}

	// listener
	@Override
	public void userAdded(UserDescriptor aDescriptor) {
		killAllFilters();
	}

	@Override
	public void userUpdated(UserDescriptor aDescriptor) {
		killAllFilters();
	}

	@Override
	public void userDeleted(UserDescriptor aDescriptor) {
		killAllFilters();
	}

	/**
	 * A password change leaves running filters untouched.
	 */
	@Override
	public void userPasswordUpdated(UserDescriptor aDescriptor) {
	}

	@Override
	public void userXMLUpdated(String aName) {
		killAllFilters();
	}

	/**
	 * Must be set before start, which uses the factory at once.
	 */
	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

}

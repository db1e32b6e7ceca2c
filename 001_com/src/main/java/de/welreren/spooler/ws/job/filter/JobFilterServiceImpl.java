/*
 * Runs JobFilter instances keyed by id and builds descriptors from users' legacy client filters,
 * plus a fixed all-jobs descriptor. A user filter's descriptor id has the form user@filterId and
 * is split at the first "@". A query checks the session token, fetches one page from the filter
 * and registers that page as a live query. Any change to users or to the user XML stops and
 * forgets every filter, so clients must create them again. start() must run first, because it
 * creates the filter map.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.JobLocator;
import com.lh.spooler.User;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.user.UserServiceListenerInt;
import de.welreren.spooler.ws.job.JobServiceException;
import de.welreren.spooler.ws.job.filter.JobFilter.JobFilterEvent;
import de.welreren.spooler.ws.query.LiveQueryEntry;
import de.welreren.spooler.ws.query.LiveQueryID;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;

public class JobFilterServiceImpl implements JobFilterService, UserServiceListenerInt {
	
	private static final Logger log = Logger.getLogger("spooler.ws.job-filter-service");
	
	private SpoolerFactory factory;
	private OMSSpoolerSessionTokenService sessionTokenService;
	private LiveQueryService liveQueryService;
	
	private JobFilterServiceUpdateDispatcher dispatcher;
	
	/**
	 * Keyed by generated "filter-N" ids; the public methods that touch it are synchronized.
	 */
	private Map<String,JobFilter> filters;
	
	public void start() throws Exception {
		filters = new HashMap<>();
		factory.getSpooler().getUserService().addListener(this);
		log.info("started");
	}
	
	public void stop() {
		factory.getSpooler().getUserService().removeListner(this);
		log.info("stopped");
	}
	
	private JobFilterDescriptor buildJobDescriptor(String aDescriptorID, ClientFilter aFilter) {
		JobFilterDescriptor d = new JobFilterDescriptor();
		d.setID(aDescriptorID);
		d.setName(aFilter.getName());
		return d;
	}
	
	/**
	 * An unknown user yields an empty list; a known user's filters are copied into a new list.
	 */
	private List<ClientFilter> getLegacyFiltersByUserName(String aUser) throws Exception {
		User user = factory.getSpooler().getUserService().getUser(aUser);
		List<ClientFilter> legacyFilters = new ArrayList<ClientFilter>();
		if (user != null) {
			legacyFilters = new ArrayList<ClientFilter>(user.getFilters());
		}
		return legacyFilters;
	}
	
	/**
	 * "all-jobs-filter" gets a new accept-all filter on each call. Otherwise an unknown user
	 * throws, and an unknown filter id returns null, which addFilter rejects.
	 */
	private ClientFilter getLegacyFilterByDescriptorID(String aFilterDescriptor) throws Exception {
		if ("all-jobs-filter".equals(aFilterDescriptor)) {
			ClientFilter filter =  new ClientFilter() {
				public boolean accept(Object aObject) { return true; }
			};
			filter.setID("all-jobs-filter");
			filter.setName("-- no filter --");
			return filter;
		}

		String userName = getUserFromLegacyUniqueID(aFilterDescriptor);
		User user = factory.getSpooler().getUserService().getUser(userName);
		if (user == null) {
			throw new Exception("unknown user: " + userName);
		} 
		String legacyFilterID = getFilterIDFromLegacyUniqueID(aFilterDescriptor); 
		return user.getFilterByID(legacyFilterID);
	}
	
	/**
	 * Refusing "@" in user names keeps the first "@" as the separator, e.g. user "ops" and filter
	 * "3" give "ops@3".
	 */
	private String buildLegacyFilterUniqueID(String aUser, ClientFilter aFilter) throws Exception {
		if (aUser.indexOf("@") >= 0) {
			throw new Exception("user name contains \"@\"");
		}
		return aUser + "@" + aFilter.getID();
	}
	
	/**
	 * "ops@3" gives "ops"; an id with no "@", or with "@" first, gives null.
	 */
	private String getUserFromLegacyUniqueID(String aID) throws Exception {
		int pos = aID.indexOf("@");
		if (pos <= 0) {
			return null;
		}
		return aID.substring(0, pos);
	}
	
	/**
	 * "ops@3" gives "3"; an id with no "@", or ending in "@", gives null.
	 */
	private String getFilterIDFromLegacyUniqueID(String aID) throws Exception {
		int pos = aID.indexOf("@");
		if (pos < 0 || pos + 1 == aID.length()) {
			return null;
		}
		return aID.substring(pos + 1, aID.length());
	}

	/**
	 * The all-jobs descriptor always comes first, so an unknown user still gets a list with one
	 * entry.
	 */
	public List<JobFilterDescriptor> getDescriptorsByUser(String aUser) throws Exception {
		List<JobFilterDescriptor> list = new ArrayList<>();
		list.add(JobFilterDescriptor.getAllJobsFilterDescriptor());
		
		for (ClientFilter next : this.getLegacyFiltersByUserName(aUser)) {
			list.add(this.buildJobDescriptor(this.buildLegacyFilterUniqueID(aUser, next), next));
		}
		
		return list;
	}

	/**
	 * Returns null rather than throwing when the user or the filter is unknown.
	 */
	public JobFilterDescriptor getDescriptorByID(String aDescriptorID) throws Exception {
		if ("all-jobs-filter".equals(aDescriptorID)) {
			return JobFilterDescriptor.getAllJobsFilterDescriptor();
		}
		User user = factory.getSpooler().getUserService().getUser(getUserFromLegacyUniqueID(aDescriptorID));
		
		ClientFilter legacyFilter = null;
		if (user != null) {
			legacyFilter = user.getFilterByID(this.getFilterIDFromLegacyUniqueID(aDescriptorID));
		} 
		if (legacyFilter == null) {
			return null;
		} else {
			return buildJobDescriptor(aDescriptorID, legacyFilter);
		}
	}

	/**
	 * AuthenticationException and JobServiceException are rethrown as they are; every other
	 * failure, null requests included, is wrapped in a JobServiceException.
	 */
	public JobFilterResponse queryJobFilter(JobFilterRequest aRequest) throws Exception {
		try {
			if (aRequest == null) {
				throw new Exception("illegal null-request");
			}
			
			OMSSpoolerSessionToken sessionToken = this.sessionTokenService.find(aRequest.getSessionToken());
			if (sessionToken == null) {
				throw new AuthenticationServiceException("unknown session-token: " + aRequest.getSessionToken());
			}
			
			LiveQueryID id = new LiveQueryID();
			id.setID(String.valueOf(factory.getSpooler().getSystemService().getNext()));
			id.setSessionToken(aRequest.getSessionToken());
			id.setDomain("jobfilter");
			
			JobFilter filter = getByID(aRequest.getFilterID());
			if (filter == null) {
				throw new Exception("unknown filter[" + aRequest.getFilterID() + "]");
			}
			
			JobFilterResponse response = new JobFilterResponse();
			response.setID(id);
			// Passing FILTER_CREATED lets follow-last-page move the request's offset before the
			// page is selected, so selectByRange below uses the adjusted offset.
			response.setMeta(aRequest.updateMeta(filter, new JobFilterEvent(JobFilterEvent.FILTER_CREATED, null)));
			List<JobLocator> filteredJobs = filter.selectByRange(aRequest.getOffset(), aRequest.getLimit());
			response.setEntries(filteredJobs);
			
			LiveQueryEntry<JobLocator> liveQuery = new LiveQueryEntry<JobLocator>();
			liveQuery.setID(id);
			// A separate list, so the registered live query and the response do not share one list
			// instance.
			liveQuery.setEntries(new ArrayList<JobLocator>(response.getEntries()));
			liveQuery.setRequest(aRequest);
			
			this.liveQueryService.register(liveQuery);
			return response;
		} catch (AuthenticationException e) {
			throw e;
		} catch (JobServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new JobServiceException("can not execute query", t);
		}
	}

	/**
	 * Every failure reaches the caller as an AuthenticationException, an unknown token included.
	 */
	public void releaseLiveQuery(LiveQueryID aID) throws AuthenticationException {
		try {
			OMSSpoolerSessionToken sessionToken = this.sessionTokenService.find(aID.getSessionToken());
			if (sessionToken == null) {
				throw new AuthenticationServiceException("unknown session-token: " + aID.getSessionToken());
			}
			this.liveQueryService.unregister(aID);
		} catch (AuthenticationException e) {
			throw e;
		} catch (Throwable t) {
			throw new AuthenticationServiceException("can not release live-query", t);	
		}
	}
	
	/**
	 * Linear scan returning the first filter whose descriptor equals the argument;
	 * createOrProtract keeps at most one filter per descriptor.
	 */
	private JobFilter getFilterByDescriptor(String aDescriptor) throws Exception {
		for (JobFilter next : filters.values()) {
			if (next.getDescriptor().equals(aDescriptor)) {
				return next;
			}
		}
		return null;
	}
	
	/**
	 * The legacy filter is resolved before anything starts, so a bad descriptor fails without a
	 * thread. The map entry is added only after start() succeeds.
	 */
	private JobFilter addFilter(JobFilterDescriptor aDescriptor) throws Exception {
		ClientFilter legacyFilter = getLegacyFilterByDescriptorID(aDescriptor.getID());
		
		if (legacyFilter == null) {
			throw new Exception("can't load legacy-filter by filter-descriptor: " + aDescriptor.getID());
		}
		
		JobFilter filter = new JobFilter();
		filter.setID("filter-" + factory.getSpooler().getSystemService().getNext());
		filter.setDescriptor(aDescriptor.getID());
		filter.setFactory(factory);
		filter.setDispatcher(this.dispatcher);
		filter.setLegacyFilter(legacyFilter);
		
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
	
	/**
	 * Synchronized so that two callers for the same descriptor cannot start two filters; an
	 * existing filter only has its expiry extended.
	 */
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
	
	public synchronized JobFilter getByID(String aID) throws Exception {
		return filters.get(aID);
	}
	
	/**
	 * Throws for an unknown id instead of returning null.
	 */
	public synchronized JobFilter protract(String aFilterID) throws Exception {
		JobFilter filter = filters.get(aFilterID);
		if (filter != null) {
			return filter.protract();
		} else {
			throw new Exception("filter does not exist[" + aFilterID + "]");
		}
	}
	
	/**
	 * stop() only signals the threads; the map is cleared at once, so getByID returns null while
	 * they finish tearing down.
	 */
	private synchronized void killAllFilters() {
		for (JobFilter next : filters.values()) {
			next.stop();
		}
		filters.clear();
	}

	/**
	 * Filters hold legacy filter objects resolved when they were created, so every user change
	 * discards them all.
	 */
	public void userAdded(UserDescriptor aDescriptor) {
		this.killAllFilters();
	}

	public void userUpdated(UserDescriptor aDescriptor) {
		this.killAllFilters();
	}

	public void userDeleted(UserDescriptor aDescriptor) {
		this.killAllFilters();
	}

	public void userXMLUpdated(String aName) {
		this.killAllFilters();
	}

	public void userPasswordUpdated(UserDescriptor aDescriptor) {
		// password changes doesn't affect job-filters
	}

	public void setFactory(SpoolerFactory aFactory) {
		this.factory = aFactory;
	}

	public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
		this.sessionTokenService = aSessionTokenService;
	}

	public void setLiveQueryService(LiveQueryService aLiveQueryService) {
		this.liveQueryService = aLiveQueryService;
	}

	public void setDispatcher(JobFilterServiceUpdateDispatcher aDispatcher) {
		this.dispatcher = aDispatcher;
	}

}

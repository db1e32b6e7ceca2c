/*
 * Keeps a paged, filtered view of the spooler's jobs and pushes page contents and job changes to a
 * Callback for a UI. initScope wraps a locator-only Scope, whose strategy applies the active
 * ClientFilter, in a PagingScope. It attaches a paging listener that maps jobs through
 * RemoteJobsMapper and registers this manager for info-job events, so created, deleted and updated
 * jobs flow into the scope. It then starts asynchronous loading and reports the loading state to
 * the callback. Changing or updating the active filter rebuilds the scope under filterSync, and
 * navigation calls made before the first initScope throw IllegalStateException.
 */
package de.welreren.spooler.remote.job;

import com.lh.scope.PagingScope;
import com.lh.scope.PagingScopeListenerInt;
import com.lh.scope.Scope;
import com.lh.scope.ScopeCallBackInt;
import com.lh.scope.ScopeEvent;
import com.lh.scope.ScopeInt;
import com.lh.scope.ScopeStrategyInt;
import com.lh.spooler.ClientFilter;
import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.monitor.ExecutionPoint;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.util.ThreadNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class JobNavigationScopeManager implements JobFiltersManager, PagingScopeManager, InfoJobEventListenerInt
{
	private final static Logger log = Logger.getLogger( "spooler.remote.job.paging-scope-manager" );
	// Upper bound for the page size; initScope clamps any larger request, so a size of 500 becomes
	// 200.
	private final static int MAX_JOBS_PER_PAGE = 200;
	// Locators whose info-job events the handlers below skip while _clearScope removes jobs; every
	// access synchronizes on the set itself.
	private Set<Object> ignoredJobIDs = new HashSet<>();
	// Active filter, where null means every job is accepted; getActiveFilter reads it under
	// filterSync, and initScope reads it when it builds the strategy and the timer.
	private ClientFilter filter = null;
	private Object filterSync = new Object();
	// Runs the periodic filter update and revalidation; each initScope cancels the previous timer
	// before it may create a new one.
	private Timer filterTimer = null;
	// Null until the first initScope; getScope throws until then, and each restart replaces it
	// with a new PagingScope.
	private PagingScope jobScope;
	private final RemoteJobsMapper jobsMapper;
	private final UserDataProvider userDataProvider;
	private final Callback callback;
	
	public interface Callback {
		/**
		 * called by the manager whenever the loading state of the scope changes, since loading might take long.
		 * the ui can show a progress-dialog accordingly
		 * @param newState
		 */
		void onScopeLoadingStateChange(ScopeLoadingState newState);
		/**
		 * callback that will be called to notify about the progress-state of a loading-progress to form an update for ui
		 * @param percentageLoaded from 0 to 100 depicts the progress of a long-running scope loading operation.
		 */
		void onScopeLoadingProgress(int percentageLoaded);
		/**
		 * job loading of a page started,<br>called once per page change;
		 * @param jobNumber total jobs number in spooler.
		 * @param filteredNumber - jobs in the scope (active filter)
		 * @param pageSize how many jobs are to be displayed in a page
		 * @param currentPage where we currently are in pages cycle
		 * @param lastPage index of the last page
		 * @param autoRenew - whether the scope follows the last page
		 * @param jobData mapped data of the jobs being loaded for the page
		 */
		void onScopeJobsLoadingStarted(int jobNumber, int filteredNumber, int pageSize, int currentPage, int lastPage, boolean autoRenew, List<Map<String, Object>> jobData);
		/**
		 * called after all jobs of the current page were sent
		 */
		void onScopeJobsLoadingFinished();

		/**
		 * Sent by notifyOfNavigationDataChanged whenever the scope's size may have changed; it
		 * carries the same counts as the loading-started call but no job data.
		 */
		void onScopeNavigationDataChanged(int jobNumber, int filteredNumber, int pageSize, int currentPage, int lastPage);
		/**
		 * Receives the follow flag read back from the scope after setting it, not the requested
		 * value.
		 */
		void onScopeFollowLastPageStatusChanged(boolean followLastPage);
		
		/**
		 * Called once per job when a page loads, and for each page item the scope adds.
		 */
		void onScopeJobAdded(Map<String, Object> jobData);
		void onScopeJobUpdated(Map<String, Object> jobData);
		/**
		 * Also called for a page locator whose job can no longer be loaded, so the UI drops it.
		 */
		void onScopeJobRemoved(JobLocator locator);
		
		/**
		 * Receives the filter ID as a string, or null when no filter is active.
		 */
		void onScopeFilterChanged(String newFilterID);
	}

	// Only the user data provider is checked; the mapper and the callback are used later without
	// null checks.
	public JobNavigationScopeManager(UserDataProvider aUserDataProvider, RemoteJobsMapper aJobsMapper, Callback aCallback)
	{
		super();
		if (aUserDataProvider == null)
			throw new IllegalArgumentException("cant' be null");
		jobsMapper = aJobsMapper;
		userDataProvider = aUserDataProvider;
		callback = aCallback;
	}
	
	/**
	 * @return the jobPageScopeKeys
	 */
	public List<JobLocator> getJobScopeKeys()
	{
		// Throws IllegalStateException if initScope has not run yet.
		return getScope().getKeys();
	}
	// A value that is not a number falls back to 50 and is logged; the parsed value has no range
	// check here, and initScope clamps only its upper end.
	public int getPageSize()
	{
		int pageSize = 50;
		try
		{
			pageSize = Integer.parseInt(Config.getProperty("spooler.scope.page-size", "50"));
		}
		catch (Throwable t)
		{
			log.error("scope page size definition error -> default value[50] as page size used: ", t);
		}
		return pageSize;
	}
	public void restartScope()
	{
		// Keeps the current page size across a restart; the configured size applies only when no
		// scope exists yet.
		initScope(isInitialized() ? getScope().getPageSize() : getPageSize());
	}
	public void initScope(String aFilterID, int aPageSize)
	{		
		// The filter is set without a restart because initScope, called next, builds the scope
		// with it anyway.
		setActiveFilter(aFilterID, false);
		initScope(aPageSize);
	}
	private void initScope(int aPageSize)
	{
		// A zero or negative size falls back to the configured page size.
		int pageSize = aPageSize > 0 ? aPageSize : getPageSize();
		if (pageSize > MAX_JOBS_PER_PAGE)
		{
			log.warn("scope page size["+pageSize+"] exceeds maximum value, falling back to max value of "+MAX_JOBS_PER_PAGE);
			pageSize = MAX_JOBS_PER_PAGE;
		}
		SpoolerInt spooler = Spooler.getSpoolerInstance();
		// Stops the previous scope's loading before it is replaced, so that its callbacks do not
		// keep running for a scope that is no longer used.
		if (jobScope != null)
			spooler.getJobHandler().cancelJobScopeLoading(jobScope);
		// The filter is captured in the strategy now; later filter changes take effect only
		// through another initScope.
		jobScope = new PagingScope(createBasicScope(filter), pageSize);
		jobScope.setPageSize(pageSize, null);
		jobScope.addPagingScopeListener(createPagingScopeListener());
		// Removing before adding keeps repeated initScope calls from registering this manager a
		// second time.
		spooler.getJobHandler().removeInfoJobEventListener(this);
		spooler.getJobHandler().addInfoJobEventListener(this);
		jobScope.setCurrentPage(0, null);
		String filterName = (filter != null ? filter.getName() : "no-filter");
		// Both timers start here, and only the one matching the loading outcome is stopped in the
		// callbacks below.
		final ExecutionPoint loadingComplete = spooler.getMonitoringService().startExecutionTimer("job-filter.load-complete", filterName);
		final ExecutionPoint loadingCanceled = spooler.getMonitoringService().startExecutionTimer("job-filter.load-canceled", filterName);
		spooler.getJobHandler().initJobScope(jobScope, new ScopeCallBackInt() {
			@Override
			public void loadingCanceled(ScopeInt aScope)
			{
				spooler.getMonitoringService().stopExecutionTimer(loadingCanceled);
				callback.onScopeLoadingStateChange(ScopeLoadingState.CANCELLED);
			}
			@Override
			public void loadingComplete(ScopeInt aScope)
			{
				spooler.getMonitoringService().stopExecutionTimer(loadingComplete);
				callback.onScopeLoadingStateChange(ScopeLoadingState.COMPLETED);
			}
			@Override
			public void loadingStarted(ScopeInt aScope)
			{
				callback.onScopeLoadingStateChange(ScopeLoadingState.STARTED);
			}
			@Override
			public void loadingProgress(ScopeInt aScope, int aPercent) 
			{
				callback.onScopeLoadingProgress(aPercent);
			}						
		});
		// Each new scope starts without following the last page, and the callback is told so.
		setFollowLastPage(false);
		if (filterTimer != null)
			filterTimer.cancel();
		filterTimer = null;
		// The period is used as Timer milliseconds; with no filter it is -1, and no timer is
		// created.
		long updatePeriod = (filter != null ? filter.getUpdatesPeriod() : -1);
		if (updatePeriod > 0)
		{
			filterTimer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
			// The filter's runnable is taken once; a later filter change rebuilds the scope and
			// replaces this timer.
			final Runnable filterUpdateRunnable = filter.getUpdateRunnable();
			TimerTask tsk = new TimerTask() {
				@Override
				public void run() {
					// The filter is updated first, so that validate removes the items the updated
					// filter no longer accepts.
					filterUpdateRunnable.run();
					final ExecutionPoint validatePoint = spooler.getMonitoringService().startExecutionTimer("job-filter.validate", filterName);
					jobScope.validate();
					spooler.getMonitoringService().stopExecutionTimer(validatePoint);
				}
			};
			// The first run waits one full period, then runs repeat at a fixed rate; for example,
			// a period of 60000 gives runs at 60 s, 120 s and so on.
			filterTimer.scheduleAtFixedRate(tsk, updatePeriod, updatePeriod);
		}
	}

	private PagingScope getScope()
	{
		if (jobScope == null)
			throw new IllegalStateException("job scope is not initialized");
		return jobScope;
	}
	public boolean isInitialized()
	{
		return jobScope != null;
	}
	public void clearScope()
	{
		if (isInitialized())
			getScope().clear();
	}

	private PagingScopeListenerInt createPagingScopeListener() 
	{	
		return new PagingScopeListenerInt() {
			// Sends the loading-started counts with placeholder data for the page's locators, then
			// each job as added (or as removed if it is gone), then the finished call; any
			// exception is logged so the scope's event delivery is not broken.
			public void currentPageChanged(ScopeEvent aEvent) 
			{
				try {
					JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
					PagingScope scope = getScope();
					List<JobLocator> locatorList = scope.getPageItemsKeys();
					
					callback.onScopeJobsLoadingStarted(jobHandler.getJobsNumber(), scope.size(), scope.getPageSize(), scope.getCurrentPage(), scope.getLastPage(), scope.isFollowLastPage(), jobsMapper.mapLoadingJobs(locatorList));
					
					for (JobLocator locator : locatorList) {
						InfoJob infoJob = (InfoJob) jobHandler.getJob(locator);
						if (infoJob != null) {
							callback.onScopeJobAdded(jobsMapper.mapJobWithChildren(infoJob));
						} else {
							log.warn("can\'t load job[" + locator + "] for page[" + scope.getCurrentPage() + "] -> job deleted message will be sent");
							/*
							 * workaround: we fire the deleted event to remove the job, so it will be removed from the ui
							 * we fire this out although we know: this gonna remove the locator in the ui in either case
							 * but if it didnt exist in client before, nothing is getting obviously harmed
							 */
							callback.onScopeJobRemoved(locator);
						}
					}
					callback.onScopeJobsLoadingFinished();
				} catch (Exception ex) {
					log.error("can\'t process current-page-changed event", ex);
				}
			}
			
			public void pageItemAdded(ScopeEvent e) 
			{
				// Uses the job carried by the event, or looks it up by its key; nothing is sent
				// when neither is available.
				InfoJob job = getInfoJobForScopeEvent(e);
				if (e != null && job != null)
					callback.onScopeJobAdded(jobsMapper.mapJobWithChildren(job));
			}
			
			public void pageItemUpdated(ScopeEvent e) 
			{
				InfoJob job = getInfoJobForScopeEvent(e);
				if (e != null && job != null)
					callback.onScopeJobUpdated(jobsMapper.mapJobWithChildren(job));
			}
			
			public void pageItemRemoved(ScopeEvent e) 
			{
				// Only the key is needed, so removals are sent even for jobs that no longer exist.
				callback.onScopeJobRemoved((JobLocator)e.getItemKey());
			}

			@Override
			public void scopeItemAdded(ScopeEvent e)
			{
				notifyOfNavigationDataChanged();
			}
			@Override
			public void scopeItemRemoved(ScopeEvent e)
			{
				notifyOfNavigationDataChanged();
			}
			@Override
			public void scopeItemUpdated(ScopeEvent e)
			{
			}
			@Override
			public void scopeCleared()
			{
				notifyOfNavigationDataChanged();
			}
			
		};
	}
	
	// Prefers the event's item and otherwise loads the job by its locator; a failed cast or lookup
	// is logged and yields null.
	private InfoJob getInfoJobForScopeEvent(ScopeEvent aEvent)
	{
		Object eventItem = aEvent.getItem();
		try {
			if (eventItem != null) {
				return (InfoJob)eventItem;
			} else {
				return (InfoJob) Spooler.getSpoolerInstance().getJobHandler().getJob((JobLocator)aEvent.getItemKey());
			}
		} catch (Throwable t) {
			log.warn("can\'t obtain infoJob from event["+aEvent+"]");
			return null;
		}
	}

	@Override
	public void setActiveFilter(String aFilterID)
	{
		ClientFilter oldFilter = getActiveFilter();
		Object oldFilterID = (oldFilter != null ? oldFilter.getID() : null);
		ClientFilter newActiveFilter = (aFilterID == null ? null : userDataProvider.getFilterByID(aFilterID));
		Object newFilterID = newActiveFilter == null ? null : newActiveFilter.getID();
		// Returns when the old and new IDs are both null or equal; for example, requesting the
		// active filter's own ID again does nothing, while passing null while a filter is active
		// clears that filter.
		if (!(oldFilterID != null && ! oldFilterID.equals(newFilterID) ||  newFilterID != null && ! newFilterID.equals(oldFilterID)))
			return;
		// The order is: rebuild the scope with the new filter, tell the UI, then persist the
		// choice with the provider.
		setActiveFilter(newActiveFilter, true);
		callback.onScopeFilterChanged(newActiveFilter != null ? newActiveFilter.getID().toString() : null);
		userDataProvider.setActiveFilterID(newFilterID);
	}

	private void setActiveFilter(ClientFilter aFilter, boolean aRestartScope)
	{
		// The assignment and the scope restart share the lock, so that concurrent filter changes
		// rebuild the scope one at a time.
		synchronized (filterSync)
		{
			filter = aFilter;
			if (aRestartScope)
				restartScope();
		}
	}
	private void setActiveFilter(String aFilterID, boolean aRestartScope)
	{
		setActiveFilter(aFilterID == null ? null : userDataProvider.getFilterByID(aFilterID), aRestartScope);
	}
	public ClientFilter getActiveFilter()
	{
		ClientFilter filter;
		synchronized (filterSync)
		{
			filter = this.filter;
		}
		return filter;
	}
	public Object getActiveFilterID()
	{
		ClientFilter filter = getActiveFilter();
		return filter != null ? filter.getID() : null;
	}

	@Override
	public List<ClientFilter> getFilters()
	{
		return userDataProvider.getFilters();
	}
	
	@Override
	public ClientFilter addFilter(ClientFilter aFilter)
	{
		return userDataProvider.addFilter(aFilter);
	}
	
	@Override
	public ClientFilter updateFilter(ClientFilter aFilter)
	{
		ClientFilter oldFilter = getActiveFilter();
		Object oldFilterID = (oldFilter != null ? oldFilter.getID() : null);
		ClientFilter newFilter = userDataProvider.updateFilter(aFilter);
		// Rebuilds the scope only when the updated filter is the active one; the provider's result
		// is dereferenced without a null check.
		if (newFilter.getID().equals(oldFilterID))
		{
			setActiveFilter(newFilter, true);
			callback.onScopeFilterChanged(newFilter.getID().toString());
		}
		return newFilter;
	}
	
	@Override
	public ClientFilter deleteFilter(String aFilterID)
	{
		return userDataProvider.deleteFilter(aFilterID);
	}

	//specific(number of pages) will be set by pagingScope
	private Scope createBasicScope(final ClientFilter aFilter) 
	{
		// Builds the inner Scope from a strategy that checks the filter against a job's filterable
		// view, or accepts everything when there is no filter.
		SpoolerInt spooler = Spooler.getSpoolerInstance();
		ScopeStrategyInt str;
		if (aFilter != null)
		{
			str = new ScopeStrategyInt() 
			{	
				public boolean accept(Object aKey, Object anObject) 
				{
					boolean result = false;
					try 
					{
						// When the scope passes no object, the job's filterable view is loaded by
						// locator; a missing view rejects the job, and a filter exception is
						// logged and also rejects it.
						anObject =  anObject == null ? spooler.getJobHandler().getJobViewFilterable((JobLocator)aKey): anObject;
						result = anObject != null ? aFilter.accept(anObject) : false;
					} 
					catch (Throwable t) 
					{
						log.error("scope filter error",t);
					}
					return result;
				}
			};
		}
		else
		{
			str = new ScopeStrategyInt() 
			{	
				@Override
				public boolean accept(Object aKey, Object anObject) 
				{
					return true;
				}
			};
		}
		Scope s = new Scope(str)
		{
			// Only locators are stored; job objects are fetched on demand through _getItem.
			private List scopeList = new ArrayList();
			protected void _addNewItem(Object itemKey, Object aItem) 
			{
				scopeList.add((JobLocator)itemKey);
			}
			protected boolean _contains(Object itemKey) 
			{
				return scopeList.contains(itemKey);
			}
			protected List _getItems(final int from, final int n) 
			{
				// Items are not held in this scope, so this returns an empty list.
				return new ArrayList();
			}
			protected List _getKeys(int from, int n) 
			{
				// Sorts a copy by the locators' natural order, clamps from to the range 0..size,
				// and ends at min(from+n, size); for example, with 5 keys, from=3 and n=50 returns
				// keys 3 and 4, and from=7 returns an empty list.
				List clone = new ArrayList(scopeList);
				Collections.sort(clone);
				from = from < 0 ? 0 : from > clone.size() ? clone.size() : from;
				n = Math.min(from+n, clone.size());
				return new ArrayList(clone.subList(from, n));
			}
			protected int _size() 
			{
				return scopeList.size();
			}
			protected void _removeItem(Object itemKey)
			{
				scopeList.remove(itemKey);
			}
			protected void _updateItem(Object itemKey, Object anItem) 
			{
			}
			protected void _clearScope()
			{
				// Copies and empties the key list under the scope's lock, then deletes the copied
				// jobs from the job handler.
				JobHandlerInt jobHandler = spooler.getJobHandler();
				List clone = null;
				synchronized (scopeSync)
				{
					clone = new ArrayList(scopeList);
					scopeList.clear();	
				}					
				// All but the last removed locator are ignored for events; the last one's deletion
				// event is still processed so that one scope update follows. An empty scope leaves
				// the ignore list empty.
				List ignoreList = new ArrayList(clone);
				if (! ignoreList.isEmpty())
					ignoreList.remove(ignoreList.size()-1);//remove last one
				addIgnoreIDs(ignoreList);
				// Shows page 0 of the now empty scope before the jobs are deleted.
				goToPage(0);
				for (JobLocator locator : (List<JobLocator>)clone)
				{
					// Deleting each job raises the deleted events that infoJobDeleted skips for
					// every locator in the ignore list.
					jobHandler.removeJob(locator);
				}
				// Reloads the current page once all deletions are done.
				goToPage(getScope().getCurrentPage());
				// Lifts the ignore for the whole copy; the last locator was never added, and
				// removing it from the set is harmless.
				removeIgnoreIDs(clone);
			}
			protected void _validateScope()
			{
				JobHandlerInt jh = spooler.getJobHandler();
				// Iterates over a copy because removeItem changes scopeList; locators whose job
				// the handler no longer returns stay in the list.
				List clone = new ArrayList(scopeList);
				for (Iterator it = clone.iterator(); it.hasNext();)
				{
					JobLocator locator = (JobLocator)it.next();
					SpoolJob job = jh.getJob(locator);
					if (job != null)
					{
						if (! accepted(locator, job))
							removeItem(locator);
					}
				}	
			}
			protected Object _getItem(Object itemKey) 
			{
				return spooler.getJobHandler().getJob((JobLocator)itemKey);
			}
			protected int _getKeyIndex(Object itemKey)
			{
				// Sorts the list in place so that the binary search is valid; a key that is absent
				// gives a negative value.
				Collections.sort(scopeList);
				return Collections.binarySearch(scopeList, itemKey);//O(logn) instead O(n)
			}
			public int size()
			{
				return scopeList.size();
			}
			public List _getKeys()
			{
				return new ArrayList(scopeList);
			}
		};
		return s;
	}
	private void addIgnoreIDs(List<Object> aIds)
	{
		synchronized (ignoredJobIDs)
		{
			ignoredJobIDs.addAll(aIds);
		}
	}
	private void removeIgnoreIDs(List<Object> aIds)
	{
		synchronized (ignoredJobIDs)
		{
			ignoredJobIDs.removeAll(aIds);
		}
	}
	private boolean isIDIgnored(Object aId)
	{
		synchronized (ignoredJobIDs)
		{
			return ignoredJobIDs.contains(aId);
		}
	}	
	// Errors are logged rather than thrown, because this also runs from scope events and info-job
	// events.
	private void notifyOfNavigationDataChanged()
	{
		try
		{
			JobHandlerInt jobHanldler = Spooler.getSpoolerInstance().getJobHandler();
			PagingScope scope = getScope();
			callback.onScopeNavigationDataChanged(jobHanldler.getJobsNumber(), scope.size(), scope.getPageSize(), scope.getCurrentPage(), scope.getLastPage());
		} 
		catch (Throwable t)
		{
			log.error("can't send navigation data", t);
		}
	}
	
	public void setFollowLastPage(boolean aFollowLastPage)
	{
		PagingScope scope = getScope();
		// The scope is given the requested value, and the callback then gets the state the scope
		// reports.
		scope.setFollowLastPage(aFollowLastPage, null);
		callback.onScopeFollowLastPageStatusChanged(scope.isFollowLastPage());
	}
	public void goToNextPage()
	{
		PagingScope scope = getScope();
		// No bounds check here; PagingScope handles the page numbers that lie past either end.
		scope.setCurrentPage(scope.getCurrentPage()+1, null);
	}
	public void goToPrevPage()
	{
		PagingScope scope = getScope();
		scope.setCurrentPage(scope.getCurrentPage()-1, null);
	}
	public void goToFirstPage()
	{
		getScope().setCurrentPage(0, null);
	}
	public void goToLastPage()
	{
		PagingScope scope = getScope();
		scope.setCurrentPage(scope.getLastPage(), null);
	}
	public void goToPage(int aPageNumber)
	{
		getScope().setCurrentPage(aPageNumber, null);
	}
	
	/**
	 * look up for the page for a certain job which is allocated with a certain locator
	 * and navigate the scope to that page
	 * @param aJobLocator corresponding jobLocator
	 * @return the page number which was navigated onto
	 * @throws Exception if the page could not be found based on the given jobLocator
	 */
	public int goToPage(JobLocator aJobLocator) throws Exception
	{
		PagingScope scope = getScope();
		// The search uses the info-job locator derived from the given one; -1 means the job is not
		// in the scope.
		int page = scope.findPage(aJobLocator.getInfoJobLocator());
		if (page != -1)
		{
			//in case LastPage was the current one, search could only have taken place on currentPage - thats the last one - thats why we now have to turn off follow .. 
			// and navigate along -( else the next job within that page, in case there would be one, would be reloaded )
			scope.setFollowLastPage(false, null);
			scope.setCurrentPage(page, null);
			return page;
		}
		else
		{
			throw new Exception("cannot find page for jobId[" + aJobLocator.getJobID() + "]");
		}
	}
	public void infoJobCreated(InfoJob aInfoJob)
	{
		try
		{
			JobLocator locator = aInfoJob.getJobLocator();
			// Ignored locators are not added, but the navigation data is still sent.
			if (! isIDIgnored(locator))
				getScope().addItem(locator, aInfoJob);
			notifyOfNavigationDataChanged();
		} 
		catch (Throwable t)
		{
			log.error("can\'t process created info"+aInfoJob, t);
		}
	}
	public void infoJobDeleted(InfoJob aInfoJob)
	{
		try
		{
			JobLocator locator = aInfoJob.getJobLocator();
			if (! isIDIgnored(locator))
				getScope().removeItem(locator);
			notifyOfNavigationDataChanged();
		} 
		catch (Throwable t)
		{
			log.warn("can\'t process deleted info"+aInfoJob, t);
		}
	}
	public void infoJobCommited(InfoJob aInfoJob)
	{
		// A commit is handled as an update, with the info job also passed as the spool job.
		infoJobUpdated(aInfoJob, aInfoJob);
	}
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
	{
		try
		{
			JobLocator locator = aInfoJob.getJobLocator();
			if (! isIDIgnored(locator))
				getScope().updateItem(locator, aInfoJob);
		} 
		catch (Throwable t)
		{
			log.error("can\'t process updated info"+aInfoJob+", spool"+aJob, t);
		}
	}
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) 
	{
		//not used here at the moment
	}
	// The values passed to onScopeLoadingStateChange by the loading callback in initScope.
	public static enum ScopeLoadingState {
		STARTED,
		COMPLETED,
		CANCELLED;
	}
}

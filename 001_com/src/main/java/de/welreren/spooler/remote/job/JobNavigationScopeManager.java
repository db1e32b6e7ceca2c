/*
 * Keeps a paged, filter-restricted view of spooler jobs for one client and pushes every change to
 * a Callback. initScope builds a PagingScope over a key-only scope whose strategy applies the
 * active ClientFilter. It registers this object for job-handler events and starts loading, and
 * optionally starts a timer that re-runs the filter's updates and revalidates the scope. Job
 * create, update and delete events update scope membership, and the scope's listener turns page
 * changes into mapped-job and navigation-data callbacks. Most navigation methods go through
 * getScope, so they throw IllegalStateException until initScope has run once.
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

public class JobNavigationScopeManager implements JobFiltersManager, PagingScopeManager, InfoJobEventListenerInt
{
	private static final Logger log = Logger.getLogger("spooler.remote.job.paging-scope-manager");
	/**
	 * Upper bound applied by initScope. For example, a requested page size of 500 becomes 200.
	 */
	private static final int MAX_JOBS_PER_PAGE = 200;
	/**
	 * Locators whose job events are skipped while _clearScope deletes jobs. Access synchronizes on
	 * the set itself.
	 */
	private Set<Object> ignoredJobIDs = new HashSet<Object>();

	private ClientFilter filter = null;
	/**
	 * Lock for reading and replacing the active filter through getActiveFilter and the private
	 * setActiveFilter.
	 */
	private Object filterSync = new Object();
	/**
	 * Recreated on every initScope and exists only when the active filter has a positive update
	 * period.
	 */
	private Timer filterTimer = null;

	/**
	 * Null until the first initScope. Each later init replaces it with a new PagingScope.
	 */
	private PagingScope jobScope;
	private final RemoteJobsMapper jobsMapper;
	private final UserDataProvider userDataProvider;
	private final Callback callback;

	public JobNavigationScopeManager(UserDataProvider aUserDataProvider, RemoteJobsMapper aJobsMapper, Callback aCallback)
	{
		// Only the user data provider is rejected when null. The mapper and callback are stored as
		// given.
		if (aUserDataProvider == null)
		{
			throw new IllegalArgumentException("cant' be null");
		}
		jobsMapper = aJobsMapper;
		userDataProvider = aUserDataProvider;
		callback = aCallback;
	}
	
	public List<JobLocator> getJobScopeKeys()
	{
		return getScope().getKeys();
	}

	/**
	 * Reads spooler.scope.page-size and returns 50 when it is missing or not a number. The value
	 * is not range checked here; initScope applies the upper cap.
	 */
	public int getPageSize()
	{
		int pageSize = 50;
		try
		{
			pageSize = Integer.parseInt(Config.getProperty("spooler.scope.page-size", "50"));
		} catch (Throwable t)
		{
			log.error("scope page size definition error -> default value[" + 50 + "] as page size used: ", t);
		}
		return pageSize;
	}

	@Override
	public void restartScope()
	{
		// Keeps the current scope's page size across a restart and uses the configured size only
		// on the first init.
		initScope(isInitialized() ? getScope().getPageSize() : getPageSize());
	}

	@Override
	public void initScope(String aFilterID, int aPageSize)
	{
		// Passes false so the filter is set without a restart, because initScope below rebuilds
		// the scope anyway.
		setActiveFilter(aFilterID, false);
		initScope(aPageSize);
	}

	private void initScope(int aPageSize)
	{
		// A non-positive request falls back to the configured size. For example, 0 becomes 50 with
		// the default config, and 300 is then capped to 200.
		int pageSize = aPageSize > 0 ? aPageSize : getPageSize();
		if (pageSize > MAX_JOBS_PER_PAGE)
		{
			log.warn("scope page size[" + pageSize + "] exceeds maximum value, falling back to max value of " + MAX_JOBS_PER_PAGE);
			pageSize = MAX_JOBS_PER_PAGE;
		}

		SpoolerInt spooler = Spooler.getSpoolerInstance();
		if (jobScope != null)
		{
			//cancel current loading scope
			spooler.getJobHandler().cancelJobScopeLoading(jobScope);
		}
		jobScope = new PagingScope(createBasicScope(filter), pageSize);
		jobScope.setPageSize(pageSize, null);
		jobScope.addPagingScopeListener(createPagingScopeListener());
		// Removing before adding keeps this listener registered once, however often the scope is
		// rebuilt.
		spooler.getJobHandler().removeInfoJobEventListener(this);
		spooler.getJobHandler().addInfoJobEventListener(this);
		jobScope.setCurrentPage(0, null);
		
		final String filterName = filter != null ? filter.getName() : "no-filter";
		// Both timers start here, and the loading callback stops the one that matches how loading
		// ends.
		final ExecutionPoint loadingComplete = spooler.getMonitoringService().startExecutionTimer("job-filter.load-complete", filterName);
		final ExecutionPoint loadingCanceled = spooler.getMonitoringService().startExecutionTimer("job-filter.load-canceled", filterName);
		
		spooler.getJobHandler().initJobScope(jobScope, new ScopeCallBackInt()
		{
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
		// Every new scope starts with follow-last-page off, and the callback is told so.
		setFollowLastPage(false);
		//rebuild filter timer
		if (filterTimer != null)
		{
			filterTimer.cancel();
		}
		filterTimer = null;
		// Without a filter the period is -1, so no timer is created.
		long updatePeriod = filter != null ? filter.getUpdatesPeriod() : -1;
		if (updatePeriod > 0)
		{
			filterTimer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
			final Runnable filterUpdateRunnable = filter.getUpdateRunnable();
			// The task runs the filter's own update first and then revalidates the scope, so jobs
			// that no longer match are dropped.
			TimerTask tsk = new TimerTask()
			{
				@Override
				public void run()
				{
					filterUpdateRunnable.run();
					ExecutionPoint validatePoint = spooler.getMonitoringService().startExecutionTimer("job-filter.validate", filterName);
					jobScope.validate();
					spooler.getMonitoringService().stopExecutionTimer(validatePoint);
				}
			};
			// The first run comes one period after start, then it repeats at that fixed period.
			filterTimer.scheduleAtFixedRate(tsk, updatePeriod, updatePeriod);
		}
	}
	
	/**
	 * Internal access point that turns use before initScope into an IllegalStateException.
	 */
	private PagingScope getScope()
	{
		if (jobScope == null)
		{
			throw new IllegalStateException("job scope is not initialized");
		}
		return jobScope;
	}
	
	@Override
	public boolean isInitialized()
	{
		return jobScope != null;
	}

	@Override
	public void clearScope()
	{
		// Does nothing when no scope exists yet.
		if (isInitialized())
		{
			getScope().clear();
		}
	}

	/**
	 * Page-level events push mapped jobs or removals to the callback. Scope-level membership
	 * events send only navigation data.
	 */
	private PagingScopeListenerInt createPagingScopeListener()
	{
		return new PagingScopeListenerInt()
		{
			@Override
			public void currentPageChanged(ScopeEvent aEvent)
			{
				// Sends navigation data with placeholder jobs for the page, then each fully mapped
				// job, then a finished marker. Any exception is logged and not rethrown.
				try
				{
					JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
					PagingScope scope = getScope();
					List<JobLocator> locatorList = scope.getPageItemsKeys();
					
					callback.onScopeJobsLoadingStarted(
						jobHandler.getJobsNumber(),
						scope.size(),
						scope.getPageSize(),
						scope.getCurrentPage(),
						scope.getLastPage(),
						scope.isFollowLastPage(),
						jobsMapper.mapLoadingJobs(locatorList)
					);
	
					for (JobLocator locator : locatorList)
					{
						InfoJob infoJob = (InfoJob) jobHandler.getJob(locator);
						if (infoJob != null)
						{
							callback.onScopeJobAdded(jobsMapper.mapJobWithChildren(infoJob));
						}
						else
						{
							// A key whose job the handler can no longer return is reported to the
							// client as removed.
							log.warn("can't load job[" + locator + "] for page[" + scope.getCurrentPage() + "] -> job deleted message will be sent");
							callback.onScopeJobRemoved(locator);
						}
					}
					callback.onScopeJobsLoadingFinished();
				}
				catch (Exception ex)
				{
					log.error("can't process current-page-changed event", ex);
				}
			}

			@Override
			public void pageItemAdded(ScopeEvent e)
			{
				// Nothing is sent when the job cannot be obtained for the event.
				InfoJob job = getInfoJobForScopeEvent(e);
				if (e != null && job != null)
				{
					callback.onScopeJobAdded(jobsMapper.mapJobWithChildren(job));
				}
			}

			@Override
			public void pageItemUpdated(ScopeEvent e)
			{
				InfoJob job = getInfoJobForScopeEvent(e);
				if (e != null && job != null)
				{
					callback.onScopeJobUpdated(jobsMapper.mapJobWithChildren(job));
				}
			}

			@Override
			public void pageItemRemoved(ScopeEvent e)
			{
				// The removal is sent from the event key alone, with no lookup.
				callback.onScopeJobRemoved((JobLocator) e.getItemKey());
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
			{}
			
			@Override
			public void scopeCleared()
			{
				notifyOfNavigationDataChanged();
			}
		};
	}
	
	/**
	 * Prefers the item carried by the event and otherwise looks the job up by its key. A failed
	 * cast or lookup is logged as a warning and yields null.
	 */
	private InfoJob getInfoJobForScopeEvent(ScopeEvent aEvent)
	{
		Object eventItem = aEvent.getItem();
		try
		{
			if (eventItem != null)
			{
				return (InfoJob) eventItem;
			}
			else
			{
				return (InfoJob) Spooler.getSpoolerInstance().getJobHandler().getJob((JobLocator) aEvent.getItemKey());
			}
		} catch (Throwable t)
		{
			log.warn("can't obtain infoJob from event[" + aEvent + "]");
			return null;
		}
	}
	
	/**
	 * Resolves the ID through the provider, with a null ID meaning no filter, and acts only when
	 * the old and new IDs differ null-aware. For example, "A" to "A" does nothing, while "A" to
	 * null restarts the scope, sends a null ID and stores null as the active ID.
	 */
	@Override
	public void setActiveFilter(String aFilterID)
	{
		ClientFilter oldFilter = getActiveFilter();
		Object oldFilterID = oldFilter != null ? oldFilter.getID() : null;
		ClientFilter newActiveFilter = aFilterID == null ? null : userDataProvider.getFilterByID(aFilterID);
		Object newFilterID = newActiveFilter == null ? null : newActiveFilter.getID();
		if ((oldFilterID != null && !oldFilterID.equals(newFilterID)) || (newFilterID != null && !newFilterID.equals(oldFilterID)))
		{
			setActiveFilter(newActiveFilter, true);
			callback.onScopeFilterChanged(newActiveFilter != null ? newActiveFilter.getID().toString() : null);
			userDataProvider.setActiveFilterID(newFilterID);
		}
	}

	/**
	 * Assigning the filter and restarting happen inside one lock, so concurrent filter changes are
	 * serialized together with their restarts.
	 */
	private void setActiveFilter(ClientFilter aFilter, boolean aRestartScope)
	{
		synchronized (filterSync)
		{
			this.filter = aFilter;
			if (aRestartScope)
			{
				this.restartScope();
			}
		}
	}

	private void setActiveFilter(String aFilterID, boolean aRestartScope)
	{
		setActiveFilter(aFilterID == null ? null : userDataProvider.getFilterByID(aFilterID), aRestartScope);
	}
	
	public ClientFilter getActiveFilter()
	{
		synchronized (filterSync)
		{
			return this.filter;
		}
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

	/**
	 * When the updated filter is the active one, judged by ID, the scope is restarted with the new
	 * definition and the client is notified. The provider's result and its ID are dereferenced, so
	 * they must be non-null.
	 */
	@Override
	public ClientFilter updateFilter(ClientFilter aFilter)
	{
		final ClientFilter oldFilter = getActiveFilter();
		final Object oldFilterID = oldFilter != null ? oldFilter.getID() : null;
		ClientFilter newFilter = userDataProvider.updateFilter(aFilter);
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
	
	/**
	 * Builds the key-only scope that the PagingScope pages over. With a filter, acceptance tests
	 * the given object, or the job's filterable view looked up by key, and any error counts as
	 * rejection. Without a filter every job is accepted.
	 */
	private Scope createBasicScope(ClientFilter aFilter)
	{
		final SpoolerInt spooler = Spooler.getSpoolerInstance();
		ScopeStrategyInt strategy;
		if (aFilter != null)
		{
			final ClientFilter filter = aFilter;
			strategy = new ScopeStrategyInt()
			{
				@Override
				public boolean accept(Object aKey, Object anObject)
				{
					boolean result = false;
					try
					{
						anObject = anObject == null ? spooler.getJobHandler().getJobViewFilterable((JobLocator) aKey) : anObject;
						result = anObject != null ? filter.accept(anObject) : false;
					} catch (Throwable t)
					{
						log.error("scope filter error", t);
					}
					return result;
				}
			};
		}
		else
		{
			strategy = new ScopeStrategyInt()
			{
				@Override
				public boolean accept(Object aKey, Object anObject)
				{
					return true;
				}
			};
		}
		Scope scope =  new Scope(strategy)
		{
			// Holds only JobLocator keys. Jobs are fetched from the job handler when needed.
			private List scopeList = new ArrayList();

			@Override
			protected void _addNewItem(Object itemKey, Object aItem)
			{
				scopeList.add((JobLocator)itemKey);
			}

			@Override
			protected boolean _contains(Object itemKey)
			{
				return scopeList.contains(itemKey);
			}

			@Override
			protected List _getItems(int from, int n)
			{
				// Returns an empty list because this scope keeps keys only.
				return new ArrayList();
			}

			@Override
			protected List _getKeys(int from, int n)
			{
				// Pages over a sorted copy. from is clamped to the range 0 to size and the end to
				// size. For example, with 120 keys, from=100 and n=50 returns keys 100 to 119, and
				// from=-5 starts at 0.
				List clone = new ArrayList(scopeList);
				Collections.sort(clone);
				from = from < 0 ? 0 : from > clone.size() ? clone.size() : from;
				n = Math.min(from + n, clone.size());
				return new ArrayList(clone.subList(from, n));
			}

			@Override
			protected int _size()
			{
				return scopeList.size();
			}

			@Override
			protected void _removeItem(Object itemKey)
			{
				scopeList.remove(itemKey);
			}

			@Override
			protected void _updateItem(Object itemKey, Object anItem)
			{}

			@Override
			protected void _clearScope()
			{
				final JobHandlerInt jobHandler = spooler.getJobHandler();
				List clone = null;
				// The keys are copied and emptied under scopeSync, and the jobs are deleted
				// afterwards outside the lock.
				synchronized (scopeSync)
				{
					clone = new ArrayList(scopeList);
					scopeList.clear();
				}
				List ignoreList = new ArrayList(clone);
				if (!ignoreList.isEmpty())
				{
					ignoreList.remove(ignoreList.size()-1); //the last job's events are not ignored
				}
				// While ignored, these jobs' delete events do not touch the scope, but
				// infoJobDeleted still sends navigation data for each.
				addIgnoreIDs(ignoreList);
				goToPage(0);
				for(JobLocator locator: (List<JobLocator>) clone)
				{
					jobHandler.removeJob(locator);
				}
				// getScope() here is the outer PagingScope, not this basic scope.
				goToPage(getScope().getCurrentPage());
				// The whole copy is un-ignored, including the last locator, which was never added.
				removeIgnoreIDs(clone);
			}

			@Override
			protected void _validateScope()
			{
				final JobHandlerInt jh = spooler.getJobHandler();
				// Iterates a copy so removeItem can shrink scopeList during the loop. Keys whose
				// job is gone are kept; only jobs that exist but no longer pass the strategy are
				// removed.
				List clone = new ArrayList(scopeList);
				Iterator it = clone.iterator();
				while (it.hasNext())
				{
					JobLocator locator = (JobLocator) it.next();
					SpoolJob job = jh.getJob(locator);
					if (job != null && !accepted(locator, job))
					{
						removeItem(locator);
					}
				}
			}

			@Override
			protected Object _getItem(Object itemKey)
			{
				return spooler.getJobHandler().getJob((JobLocator)itemKey);
			}

			@Override
			protected int _getKeyIndex(Object itemKey)
			{
				// Sorts the live list in place before the search. A missing key gives a negative
				// index, as Collections.binarySearch defines.
				Collections.sort(scopeList);
				return Collections.binarySearch(scopeList, itemKey);
			}

			@Override
			public int size()
			{
				return scopeList.size();
			}

			@Override
			public List _getKeys()
			{
				return new ArrayList(scopeList);
			}

		};
		return scope;
	}
	
	/**
	 * Each of these three helpers synchronizes on the set, because job events arrive while
	 * _clearScope is changing it.
	 */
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
	
	/**
	 * Sends totals and paging position. Any failure, including an uninitialized scope, is only
	 * logged.
	 */
	private void notifyOfNavigationDataChanged()
	{
		try
		{
			JobHandlerInt jobHanldler = Spooler.getSpoolerInstance().getJobHandler();
			PagingScope scope = getScope();
			callback.onScopeNavigationDataChanged(jobHanldler.getJobsNumber(), scope.size(), scope.getPageSize(), scope.getCurrentPage(), scope.getLastPage());
		} catch (Throwable t)
		{
			log.error("can't send navigation data", t);
		}
	}
	
	@Override
	public void setFollowLastPage(boolean aFollowLastPage)
	{
		PagingScope scope = getScope();
		scope.setFollowLastPage(aFollowLastPage, null);
		// The callback receives the value read back from the scope, not the requested one.
		callback.onScopeFollowLastPageStatusChanged(scope.isFollowLastPage());
	}
	
	@Override
	public void goToNextPage()
	{
		PagingScope scope = getScope();
		// No bounds check is made here, so range handling is left to PagingScope.setCurrentPage.
		// Page numbers start at 0, as goToFirstPage shows.
		scope.setCurrentPage(scope.getCurrentPage() + 1, null);
	}

	@Override
	public void goToPrevPage()
	{
		PagingScope scope = getScope();
		scope.setCurrentPage(scope.getCurrentPage() - 1, null);
	}
	
	@Override
	public void goToFirstPage()
	{
		getScope().setCurrentPage(0, null);
	}

	@Override
	public void goToLastPage()
	{
		PagingScope scope = getScope();
		scope.setCurrentPage(scope.getLastPage(), null);
	}

	@Override
	public void goToPage(int aPageNumber)
	{
		getScope().setCurrentPage(aPageNumber, null);
	}

	public int goToPage(JobLocator aJobLocator) throws Exception
	{
		PagingScope scope = getScope();
		// Looks up the page of the locator's info-job locator and returns that page. -1 means not
		// found and becomes an Exception. Follow-last-page is turned off directly on the scope, so
		// no follow-status callback is sent.
		int page = scope.findPage(aJobLocator.getInfoJobLocator());
		if (page != -1)
		{
			scope.setFollowLastPage(false, null);
			scope.setCurrentPage(page, null);
			return page;
		}
		else
		{
			throw new Exception("cannot find page for jobId[" + aJobLocator.getJobID() + "]");
		}
	}

	@Override
	public void infoJobCreated(InfoJob aInfoJob)
	{
		try
		{
			//skip jobs whose ids are currently ignored
			JobLocator locator = aInfoJob.getJobLocator();
			// Navigation data is sent even for ignored IDs, so counts stay current while a clear
			// is running.
			if (!isIDIgnored(locator))
			{
				getScope().addItem(locator, aInfoJob);
			}
			notifyOfNavigationDataChanged();
		} catch (Throwable t)
		{
			log.error("can't process created info" + aInfoJob, t);
		}
	}

	@Override
	public void infoJobDeleted(InfoJob aInfoJob)
	{
		try
		{
			JobLocator locator = aInfoJob.getJobLocator();
			if (!isIDIgnored(locator))
			{
				getScope().removeItem(locator);
			}
			notifyOfNavigationDataChanged();
		} catch (Throwable t)
		{
			log.warn("can't process deleted info" + aInfoJob, t);
		}
	}
	
	@Override
	public void infoJobCommited(InfoJob aInfoJob)
	{
		// A commit is handled as an update, with the info job also passed as the spool job.
		infoJobUpdated(aInfoJob, aInfoJob);
	}

	@Override
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
	{
	}

	@Override
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
	{
		try
		{
			JobLocator locator = aInfoJob.getJobLocator();
			// Unlike create and delete, an update sends no navigation data, because scope size
			// does not change.
			if (!isIDIgnored(locator))
			{
				getScope().updateItem(locator, aInfoJob);
			}
		} catch (Throwable t)
		{
			log.error("can't process updated info" + aInfoJob + ", spool" + aJob, t);
		}
	}
	
	/**
	 * Sent through onScopeLoadingStateChange by the loading callback that initScope registers.
	 */
	public static enum ScopeLoadingState
	{
		STARTED,
		COMPLETED,
		CANCELLED
	}

	/**
	 * Receives every client-facing notification. Calls come from the job-handler listener methods,
	 * the scope-loading callback, the paging-scope listener and explicit navigation or filter
	 * calls.
	 */
	public static interface Callback
	{
		/**
		 * job loading state- started, completed, canceled
		 *
		 * @param aState loading state
		 */
		public void onScopeLoadingStateChange(ScopeLoadingState aState);

		/**
		 * notify of loading progress changed
		 * @param aPercent loading progress in percent
		 */
		public void onScopeLoadingProgress(int aPercent);

		/**
		 * jobs loading started with navigation data included
		 *
		 * jobs can only be received when changes to scope(filter) are made. if filter was not changed new added/updated jobs are sent by
		 * call of method {@link #onScopeJobAdded(Map)}, {@link #onScopeJobUpdated(Map)}
		 *
		 * @param aJobsNumber all jobs size
		 * @param aScopeSize all jobs size matched by filter(scope items number)
		 * @param aPageSize current page size for scope
		 * @param aCurrentPage current page number
		 * @param aLastPage last page number
		 * @param aFollowLastPage follow last page flag
		 * @param aJobs jobs of the current page in loading state
		 */
		public void onScopeJobsLoadingStarted(int aJobsNumber,
			int aScopeSize,
			int aPageSize,
			int aCurrentPage,
			int aLastPage,
			boolean aFollowLastPage,
			List<Map<String, Object>> aJobs);

		/**
		 * jobs loading finished
		 */
		public void onScopeJobsLoadingFinished();

		/**
		 * navigation data sent when changed (without jobs)
		 *
		 * @param aJobsNumber all jobs size
		 * @param aScopeSize all jobs size matched by filter(scope items number)
		 * @param aPageSize current page size for scope
		 * @param aCurrentPage current page number
		 * @param aLastPage last page
		 */
		public void onScopeNavigationDataChanged(int aJobsNumber, int aScopeSize, int aPageSize, int aCurrentPage, int aLastPage);

		/**
		 * follow last page status changed
		 * @param aFollowLastPage follow last page flag
		 */
		public void onScopeFollowLastPageStatusChanged(boolean aFollowLastPage);

		/**
		 * print job added
		 *
		 * @param aJob mapped job
		 */
		public void onScopeJobAdded(Map<String, Object> aJob);

		/**
		 * job updated
		 *
		 * @param aJob mapped job
		 */
		public void onScopeJobUpdated(Map<String, Object> aJob);

		/**
		 * job deleted
		 *
		 * @param aLocator locator of the removed job
		 */
		public void onScopeJobRemoved(JobLocator aLocator);

		/**
		 * filter changed
		 *
		 * @param aFilterID filter id
		 */
		public void onScopeFilterChanged(String aFilterID);
	}

}

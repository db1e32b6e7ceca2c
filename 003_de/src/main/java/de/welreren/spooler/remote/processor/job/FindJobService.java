package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.AbstractJobHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Searches the given locators for one job, either by a single JOBID/INFOJOBID value or by matching
 * all variables. stop() ends a running search, which then yields null.
 */
public class FindJobService {
	private final Map<String, String> searchVariables;
	private AbstractJobHandler jobHandler;
	private final List<JobLocator> locators;

	protected Logger log = Logger.getLogger("spooler.find-job-service");
	private boolean isSearchInterrupted = false;

	/**
	 * @param aVariables search variables, can't be empty or null
	 * @param aJobHandler job-handler instance
	 * @param aLocators list of current locators
	 */
	public FindJobService(Map<String, String> aVariables, AbstractJobHandler aJobHandler, List<JobLocator> aLocators) {
		searchVariables = aVariables;
		jobHandler = aJobHandler;
		locators = aLocators;
	}

	/** descending comparator */
	private static final Comparator<JobLocator> SEARCH_COMPARATOR = new Comparator<JobLocator>() {
		@Override
		public int compare(JobLocator aOne, JobLocator aTwo) {
			return aTwo.getInfoJobID().compareTo(aOne.getInfoJobID());
		}};

	/** Find job and return locator, or <code>null</code> if not found */
	public JobLocator findJob() {
		// fast special case: search is for an INFOJOBID or JOBID
		try {
			// An IllegalArgumentException from a non-numeric id is not caught and reaches the
			// caller.
			Long jobId = getSearchJobID();
			// if search is interrupted, result will be null!
			return jobId != null ? doSearchByJobID(jobId) : doSearchByVariables();
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * @return search-id if search-request is by variables INFOJOBID or JOBID,
	 * else <code>null</code>. If variable-set is empty, will also result in a <code>null</code> value!
	 * @throws IllegalArgumentException if variable is INFOJOBID or JOBID, but value is no long, not meaningful for searching
	 */
	private Long getSearchJobID() {
		// Only a one-entry map qualifies, with the key in any case. For example, {"jobid": "42"}
		// gives 42, while {"JOBID": "42", "X": "1"} goes to the variable search.
		if (searchVariables.size() == 1) {
			Map.Entry<String, String> item = searchVariables.entrySet().iterator().next();
			String key = item.getKey();
			if (key.equalsIgnoreCase("JOBID")
					|| key.equalsIgnoreCase("INFOJOBID")) {
				String jobId = item.getValue();
				try {
					return Long.parseLong(jobId);
				} catch (NumberFormatException e) {
					String message = "jobId[" + jobId + "] is not a long value";
					log.error(message, e);
					throw new IllegalArgumentException(message);
				}
			}
		}
		return null;
	}

	/**
	 * @return found matching {@link JobLocator} for the id, or <code>null</code> if none was found.
	 * @throws InterruptedException if the search was interrupted from the outside
	 */
	private JobLocator doSearchByJobID(long aJobID) throws InterruptedException {
		JobLocator result = null;
		// Sorts the list passed to the constructor in place. binarySearch below requires this
		// exact ordering.
		Collections.sort(locators, SEARCH_COMPARATOR);
		// First tries the id as an info job of its own.
		JobLocator ijLocator = new JobLocator(aJobID, aJobID);
		result = Collections.binarySearch(locators, ijLocator, SEARCH_COMPARATOR) >= 0 ? ijLocator : null;
		// as a fallback, we will get the other JobLocators with a lower id and look the JOBID up in their jobs
		if (result == null) {
			List<JobLocator> ijLocators = new ArrayList<>();
			for (Iterator<JobLocator> it = locators.iterator(); it.hasNext() && !isSearchInterrupted;) {
				JobLocator next = it.next();
				// A nested job can only sit under an info job with a lower id. For example, for id
				// 57 with info ids 60, 55 and 50, only 55 and 50 are candidates.
				if (next.getInfoJobID() < aJobID) {
					ijLocators.add(next);
				}
			}
			// sort by value DESC so the search stops at the nearest lower id
			Collections.sort(ijLocators, SEARCH_COMPARATOR);
			// Stops at the first job that contains the id. Jobs that are no longer loadable are
			// skipped.
			for (Iterator<JobLocator> it = ijLocators.iterator(); it.hasNext() && result == null && !isSearchInterrupted;) {
				JobLocator next = it.next();
				SpoolJob job = jobHandler.getJob(next);
				if (job != null) {
					JobLocator sjLocator = new JobLocator(job.getJobID(), aJobID);
					if (job.find(sjLocator) != null) {
						result = sjLocator;
					}
				}
			}
		}
		// Checked after the loops, because an interrupted loop ends early and its null result must
		// not look like "not found".
		if (isSearchInterrupted) {
			throw new InterruptedException("search interrupted");
		}
		return result;
	}

	/**
	 * @return found matching {@link JobLocator} for the variables, or <code>null</code> if none was found.
	 * @throws InterruptedException if the search was interrupted from the outside
	 */
	private JobLocator doSearchByVariables() throws InterruptedException  {
		JobLocator result = null;
		// Returns the first locator, in list order, whose job matches every search variable
		// exactly.
		for (Iterator<JobLocator> it = locators.iterator(); it.hasNext() && result == null && !isSearchInterrupted;) {
			JobLocator next = it.next();
			FilterableInt job = jobHandler.getJobViewFilterable(next);
			if (job != null) {
				boolean matched = true;
				for (Iterator<Map.Entry<String, String>> iit = searchVariables.entrySet().iterator();
						iit.hasNext() && matched && !isSearchInterrupted;) {
					Map.Entry<String, String> entry = iit.next();

					// A variable the job lacks never matches a non-null search value.
					matched = entry.getValue().equals(job.getVar(entry.getKey()));
				}
				if (matched) {
					result = next;
				}
			}
		}
		if (isSearchInterrupted) {
			throw new InterruptedException("search interrupted");
		}
		return result;
	}

	/** Stops and interrupts search */
	public synchronized void stop() {
		isSearchInterrupted = true;
	}
}

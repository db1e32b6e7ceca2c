package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map-backed DAO holding at most one entry per job locator. Writes lock the map; reads copy its
 * values under that lock and sort the copy with the comparator given at construction, so every
 * select returns a fresh, ordered list.
 */
public class JobFilterEntryRAMDAO implements JobFilterEntryDAO {

	private Map<JobLocator, JobFilterEntry> entries = new HashMap<JobLocator, JobFilterEntry>();
	private Comparator<JobFilterEntry> comparator;
	
	public JobFilterEntryRAMDAO(Comparator<JobFilterEntry> aComparator) {
		if (aComparator == null) {
			throw new IllegalArgumentException("comparator can't be null");
		}
		comparator = aComparator;
	}
	
	@Override
	public int count() throws Exception {
		synchronized(entries) {
			return entries.size();
		}
	}

	@Override
	public int insertOrUpdate(JobFilterEntry aEntry) throws Exception {
		synchronized(entries) {
			if (aEntry == null) {
				throw new Exception("illegal null-entry");
			}
			// put replaces any entry for the same locator; the previous value decides between
			// INSERT and UPDATE.
			return (entries.put(aEntry.locator, aEntry) == null) ? INSERT : UPDATE;
		}
	}

	@Override
	public int deleteOrIgnore(JobLocator aLocator) throws Exception {
		synchronized(entries) {
			return (entries.remove(aLocator) == null) ? IGNORE : DELETE;
		}
	}

	/**
	 * Only the copy happens under the lock; sorting runs outside it, so writers are not held up by
	 * the sort.
	 */
	private List<JobFilterEntry> getEntryList() {
		List<JobFilterEntry> entryList;
		synchronized(entries) {
			entryList = new ArrayList<JobFilterEntry>(entries.values());
		}
		Collections.sort(entryList, comparator);
		return entryList;
	}
	
	@Override
	public List<JobLocator> selectAll() throws Exception {
		List<JobLocator> result = new ArrayList<JobLocator>();
		for(JobFilterEntry next: getEntryList()) {
			result.add(next.locator);
		}
		return result;
	}

	/**
	 * A negative offset counts as 0, and a limit of 0 or less gives an empty list. For example,
	 * with 5 entries, offset 3 and limit 10 yield the last 2 locators.
	 */
	@Override
	public List<JobLocator> selectByRange(int aOffset, int aLimit) throws Exception {
		int offset = 0;
		if (aOffset > 0) {
			offset = aOffset;
		}
		List<JobLocator> result = new ArrayList<JobLocator>();
		List<JobFilterEntry> entryList = getEntryList();
		for(int i = 0; i < aLimit && offset+i < entryList.size(); i++) {
			result.add(entryList.get(offset+i).locator);
		}
		return result;
	}

	@Override
	public int reset() throws Exception {
		synchronized(entries) {
			entries.clear();
		}
		return RESET;
	}

}

/*
 * Request for one page of a job filter's entries within a live query; updateMeta can move the page
 * to the end and reports size, offset, limit and follow-last-page in a meta map.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.job.filter.JobFilter.JobFilterEvent;
import de.welreren.spooler.ws.query.LiveRequest;
import de.welreren.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

public class JobFilterRequest extends LiveRequest<JobLocator> {

	private static final long serialVersionUID = 1L;
	
	private String filterID;
	private int offset;
	private int limit;
	/**
	 * When true, updateMeta moves offset to the last page on job-create and filter-created events.
	 */
	private boolean followLastPage = false;
	
	/**
	 * Not serialized; getMeta creates it again on demand, so it is empty after deserialization.
	 */
	private transient Map<String,Object> meta;
	
	/**
	 * Entries come from the filter itself, so matching single entries is not supported.
	 */
	@Override
	public boolean match(JobLocator aEntry) {
		throw new RuntimeException("unsupported method call");
	}
	
	public String getFilterID() {
		return filterID;
	}
	
	public void setFilterID(String aFilterID) {
		this.filterID = aFilterID;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int aOffset) {
		this.offset = aOffset;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int aLimit) {
		this.limit = aLimit;
	}

	public boolean isFollowLastPage() {
		return followLastPage;
	}

	public void setFollowLastPage(boolean aFollowLastPage) {
		this.followLastPage = aFollowLastPage;
	}

	public Map<String, Object> getMeta() {
		if (meta == null) {
			meta = new HashMap<String, Object>();
		}
		return meta;
	}
	
	private boolean shouldTryToAdjustOffset(JobFilter aFilter, JobFilterEvent aEvent) {
		return this.followLastPage && (
			(JobFilterEvent.JOB_CREATE == aEvent.event) || 
			(JobFilterEvent.FILTER_CREATED == aEvent.event)
		);
	}
	
	/**
	 * Example: limit 10 and size 25 give offset 20; size 30 first gives 30, which equals size, so
	 * 20; size 0 gives 0. A limit of 0 or less skips the step and so avoids dividing by zero.
	 */
	public Map<String, Object> updateMeta(JobFilter aFilter, JobFilterEvent aEvent) throws Exception {
		if (aFilter == null) {
			throw new IllegalArgumentException();
		}
		
		int size = aFilter.size();
		
		if (shouldTryToAdjustOffset(aFilter, aEvent) && limit > 0) {
			offset = limit * (size / limit);
			offset = (offset == size && size > 0) ? offset - limit : offset;
		}
		
		Map<String, Object> m = this.getMeta();
		MapUtil.updateValue(m, "size",             size);
		MapUtil.updateValue(m, "offset",           offset);
		MapUtil.updateValue(m, "limit",            limit);
		MapUtil.updateValue(m, "follow-last-page", followLastPage);
		
		return m;
	}
	
}

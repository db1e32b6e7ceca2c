/*
 * Filter operations exposed to clients; JobNavigationScopeManager implements them, stores filters
 * through UserDataProvider and rebuilds its scope when the active filter changes.
 */
package de.welreren.spooler.remote.job;

import com.lh.spooler.ClientFilter;

import java.util.List;

public interface JobFiltersManager
{
	public void setActiveFilter(String aFilterID);
	
	public List<ClientFilter> getFilters() ;
	
	public ClientFilter addFilter(ClientFilter aFilter) ;
	
	public ClientFilter updateFilter(ClientFilter aFilter) ;
	
	public ClientFilter deleteFilter(String aFilterID) ;

}

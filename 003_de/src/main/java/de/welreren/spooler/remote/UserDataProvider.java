/*
 * Supplies a user's client settings and stored job filters: window title, color accent, printer
 * and job filter strings, client-settings unlocking, a view data size limit, filter storage with
 * an active-filter ID, and table column definitions. JobNavigationScopeManager resolves filter IDs
 * with getFilterByID, hands filter listing, adding, updating and deleting to this provider, and
 * records the selected filter through setActiveFilterID.
 */
package de.welreren.spooler.remote;

import com.lh.spooler.ClientFilter;

import de.welreren.user.UserDescriptor;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;

public interface UserDataProvider
{
	public UserDescriptor getUserDescriptor();
	
	public boolean getIsCustomWindowTitleEnabled() ;
	
	public String getCustomWindowTitle() ;
	
	public String getCustomWindowTitle(boolean aIncludeDefault) ;
	
	public void setCustomWindowTitleParams(boolean aEnabled, @Nullable String aTitle) ;
	
	public boolean getIsCustomColorAccentEnabled() ;
	
	public Integer getCustomColorAccent() ;
	
	public Integer getUserCustomColorAccent() ;
	
	public Integer getServerCustomColorAccent() ;
	
	public void setCustomColorAccentParams(boolean aEnabled, @Nullable Integer aColor);
	
	@Nullable
	public String getCustomPrinterFilter() ;
	
	public void setCustomPrinterFilter(String aPrinterFilter) ;
	
	@Nullable
	public String getCustomJobFilterID() ;
	
	public void setCustomJobFilterID(@Nullable String aJobFilterID);
	
	public boolean hasUnlockedClientSettings() ;
	
	public boolean unlockUserClientSettings(String aPwd);
	
	public long getMaxViewDataSize() ;
	
	/**
	 * JobNavigationScopeManager treats a null result as "no filter".
	 */
	public ClientFilter getFilterByID(String aFilterID) ;
	
	/**
	 * Called with null when the active filter is cleared.
	 */
	public void setActiveFilterID(Object aFilterID);
	
	public Object getActiveFilterID() ;
	
	public List<ClientFilter> getFilters() ;
	
	public ClientFilter addFilter(ClientFilter aFilter) ;
	
	public ClientFilter updateFilter(ClientFilter aFilter) ;
	
	public ClientFilter deleteFilter(String aFilterID) ;
	
	/**
	 * Each array has the six-field layout that JobsTableColumnDescriptor writes with
	 * toStringsArray and reads with createWithStringsArray.
	 */
	public void setTableDescriptorColumns(Vector<String[]> aColumns) ;
	
	public Vector<String[]> getTableDescriptorColumns();

}

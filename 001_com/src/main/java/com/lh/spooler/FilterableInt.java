/*
 * Read-only view of a job that filter functions use: resolved parameter values, state, creation
 * time, variables and locators.
 */
package com.lh.spooler;

import java.util.List;

public interface FilterableInt {
	public String[] getNoVariableStringArray(String aVarName);

	public String getNoVariableString(String aVarName);
	
	public Integer getState();

	public long getCreateTime();

	public String getVar(String aKey);
	
	public JobLocator getJobLocator();

	public List<JobLocator> getAllChildsLocators(); 
	
}

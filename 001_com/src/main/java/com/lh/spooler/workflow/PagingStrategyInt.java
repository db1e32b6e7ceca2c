package com.lh.spooler.workflow;

import com.lh.spooler.InfoJob;

/**
 * Interface for selecting strategies that use current page as selecting criteria
 */
public interface PagingStrategyInt
{
	/**
	 * Returns <code>true</code> if InfoJob is within current page, <code>false</code> otherwise
	 * @param aInfoJob InfoJob to check
	 * @return <code>true</code> if InfoJob is in current page, <code>false</code> otherwise
	 */
	public boolean inFocus (InfoJob aInfoJob);
	
	/**
	 * Returns <code>true</code> if InfoJob with given ID is within current page, <code>false</code> otherwise
	 * @param aInfoJobID ID of InfoJob to check
	 * @return <code>true</code> if InfoJob is in current page, <code>false</code> otherwise
	 */
	public boolean inFocus (long aInfoJobID);
	
	/**
	 * Returns current page
	 * @return current page
	 */
	public int getCurrentPage();
	
	/**
	 * Returns number of jobs on one page
	 * @return number of jobs on one page
	 */
	public int getPageSize();
	
	/**
	 * Sets current page
	 * @param aPage new current page
	 */
	public void setCurrentPage (int aPage);
	
	/**
	 * Add listener that handles selecting strategy change events
	 * @param aListener selecting strategy listener
	 */
	public void addSelecingStrategyListener (SelectingStrategyListener aListener);

	/**
	 * Removes listener that handles selecting strategy change events
	 * @param aListener selecting strategy listener
	 */
	public void removeSelecingStrategyListener (SelectingStrategyListener aListener);
}

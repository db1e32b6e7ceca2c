package com.lh.spooler.workflow;

/**
 * Used to handle selecting strategy change events
 * @see PagingStrategyInt
 */
public interface SelectingStrategyListener
{
	/** 
	 * Current page has been changed
	 * @param aEvent event describing the change
	 */
	public void currentPageChanged (SelectingStrategyEvent aEvent);
	
	/** 
	 * Page size has been changed
	 * @param aEvent event describing the change
	 */
	public void pageSizeChanged (SelectingStrategyEvent aEvent);
}

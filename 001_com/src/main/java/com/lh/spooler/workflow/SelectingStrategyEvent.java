package com.lh.spooler.workflow;

/**
 * Represents selection strategy change event
 * @see SelectingStrategyListener
 */
public class SelectingStrategyEvent
{
	/**
	 * Set only in the constructor and never changed afterwards.
	 */
	private PagingStrategyInt source;
		
	/**
	 * Creates event for selection strategy change
	 * @param source Source selection strategy
	 */
	public SelectingStrategyEvent (PagingStrategyInt source)
	{
		this.source = source;
	}
	
	/**
	 * Returns source selection strategy
	 * @return source selection strategy
	 */
	public PagingStrategyInt getSource()
	{
		return source;
	}
}

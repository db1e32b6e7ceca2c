package com.lh.spooler.workflow;

/**
 * Interface for selecting strategies that use queue name as selecting 
 * criteria
 */
public interface QueueingStrategyInt
{
	/**
	 * Returns <code>true</code> if a queue with given name is accepted
	 * @param aQueueName Name of queue to check
	 * @return <code>true</code> if queue is accepted, <code>false</code> 
	 * otherwise
	 */
	public boolean isNameAccepted (String aQueueName);	
	
}

package com.lh.spooler.workflow.event;

/**
 * Info-Job Queue Processing Service.
 */
public interface InfoJobQueueProcessingService
{
	/** Start the service. */
	public void start() throws Exception;

	/** Stop the service. */
	public void stop();

	/** Get current size of the invocation queue. */
	public int getEventQueueSize();
}

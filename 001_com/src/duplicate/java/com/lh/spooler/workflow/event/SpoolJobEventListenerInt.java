package com.lh.spooler.workflow.event;

import com.lh.spooler.SpoolJob;

/**
 * SpoolJob Event Listener Interface.
 */
public interface SpoolJobEventListenerInt
{
	/** SpoolJob - state updated event. */
	public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState);

	/** SpoolJob - created event. */
	public void spoolJobCreated(SpoolJob aJob);

	/** SpoolJob - deleted event. */
	public void spoolJobDeleted(SpoolJob aJob);
}

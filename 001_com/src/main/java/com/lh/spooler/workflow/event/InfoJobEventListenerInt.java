package com.lh.spooler.workflow.event;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;

/**
 * InfoJob Event Listener Interface.
 */
public interface InfoJobEventListenerInt
{
	/** InfoJob - created event. */
	public void infoJobCreated(InfoJob aInfoJob);

	/** InfoJob - commited event. */
	public void infoJobCommited(InfoJob aInfoJob);

	/** InfoJob - deleted event. */
	public void infoJobDeleted(InfoJob aInfoJob);

	/** InfoJob - updated event. */
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob);

	/** InfoJob - state updated event. */
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState);
}

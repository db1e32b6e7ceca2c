package com.lh.spooler.workflow.event;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.util.invocation.InvocationQueueAdjustable;

import org.apache.log4j.Logger;

/**
 * Info-Job Queue Processing Service implementation.
 */
public class InfoJobQueueProcessingServiceImpl implements InfoJobQueueProcessingService, InfoJobEventListenerInt,
	SpoolJobEventListenerInt
{
	protected static final Logger log = Logger.getLogger("spooler.ij-queue-processing-service");

	/** Reference to the job handler to use. */
	private AbstractJobHandler jobHandler;

	/** Invocation queue to use as worker/thread pool. */
	private InvocationQueueAdjustable invocationQueue;

	/** Shared key counter. */
	private int sharedIDX;

	/** Un-shared key counter. */
	private int unsharedIDX;

	/**
	 * Construct a new service instance and set the job handler to use.
	 */
	public InfoJobQueueProcessingServiceImpl(AbstractJobHandler aJobHandler)
	{
		this.jobHandler = aJobHandler;
	}

	/**
	 * Start the service.
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobQueueProcessingService#start()
	 */
	public void start() throws Exception
	{
		// The queue exists only after start; calling stop or getEventQueueSize before start hits a
		// null queue.
		invocationQueue = new InvocationQueueAdjustable("ij-queue-processor", 20, 2000L, 100L, 2000L, 100L);
		invocationQueue.start();
		// Listeners are added only after the queue is running, so no event arrives while
		// invocationQueue is still unset.
		jobHandler.addInfoJobEventListener(this);
		jobHandler.addSpoolJobEventListener(this);
	}

	/**
	 * Stop the service.
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobQueueProcessingService#stop()
	 */
	public void stop()
	{
		// Listeners are removed before the queue stops, so no new work is handed to a stopped
		// queue.
		jobHandler.removeSpoolJobEventListener(this);
		jobHandler.removeInfoJobEventListener(this);
		invocationQueue.stop();
	}

	/**
	 * Get current size of the invocation queue.
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobQueueProcessingService#getEventQueueSize()
	 */
	public int getEventQueueSize()
	{
		return invocationQueue.size();
	}

	/**
	 * Ignore for this implementation.
	 * 
	 * @param aInfoJob -
	 *            InfoJob.
	 */
	public void infoJobCreated(InfoJob aInfoJob)
	{
	}

	/**
	 * Ignore for this implementation.
	 * 
	 * @param aInfoJob -
	 *            InfoJob.
	 * @param aJob -
	 *            Spool job reference which caused this event.
	 */
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
	{
	}

	/**
	 * Try to process next info job in the queue.
	 * 
	 * @param aInfoJob -
	 *            InfoJob.
	 */
	public void infoJobCommited(InfoJob aInfoJob)
	{
		// A commit rotates through the unshared key range, while a deletion uses the shared one.
		tryToProcessNextInfoJob(false);
	}

	/**
	 * Try to process next info job in the queue.
	 * 
	 * @param aInfoJob -
	 *            InfoJob.
	 */
	public void infoJobDeleted(InfoJob aInfoJob)
	{
		tryToProcessNextInfoJob(true);
	}

	/**
	 * Perform a check on this info-job.
	 * 
	 * @param aInfoJob -
	 *            InfoJob.
	 * @param aJob -
	 *            Spool job reference which caused this event.
	 * @param aOldState -
	 *            Old state.
	 * @param aNewState -
	 *            New state.
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobStateUpdated(com.lh.spooler.InfoJob,
	 *      com.lh.spooler.SpoolJob, java.lang.Integer, java.lang.Integer)
	 */
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
	{
		try
		{
			// The state is read now and fixed into the queued check; the new-state argument is not
			// used.
			checkInfoJob(aInfoJob, aInfoJob.getState());
		}
		catch (Throwable t)
		{
			// Throwable is caught so no failure propagates back into the job handler that fired
			// the event.
			log.error("can not handle info-job-state-update event", t);
		}
	}

	/**
	 * Perform a check on the parent info-job.
	 * 
	 * @param aJob -
	 *            Spool job.
	 * @param aOldState -
	 *            Old state.
	 * @param aNewState -
	 *            New state.
	 * @see com.lh.spooler.workflow.event.SpoolJobEventListenerInt#spoolJobStateUpdated(com.lh.spooler.SpoolJob,
	 *      java.lang.Integer, java.lang.Integer)
	 */
	public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState)
	{
		try
		{
			InfoJob infoJob = aJob.getInfoJob();
			if (infoJob != null)
			{
				Integer infoJobState = infoJob.getState();
				checkInfoJob(infoJob, infoJobState);
			}
			else
			{
				log.warn("skip check-info-job call (on-job-state-updated event) - reason: job " + aJob.getJobLocator()
					+ " already detached from the info-job");
			}
		}
		catch (Throwable t)
		{
			log.error("can not handle spool-job-state-update event", t);
		}
	}

	/**
	 * Ignore for this implementation.
	 * 
	 * @param aJob -
	 *            Spool job.
	 * @see com.lh.spooler.workflow.event.SpoolJobEventListenerInt#spoolJobCreated(com.lh.spooler.SpoolJob)
	 */
	public void spoolJobCreated(SpoolJob aJob)
	{
	}

	/**
	 * Perform a check on the parent info-job.
	 * 
	 * @param aJob -
	 *            Spool job.
	 * @see com.lh.spooler.workflow.event.SpoolJobEventListenerInt#spoolJobDeleted(com.lh.spooler.SpoolJob)
	 */
	public void spoolJobDeleted(SpoolJob aJob)
	{
		try
		{
			InfoJob infoJob = aJob.getInfoJob();
			if (infoJob != null)
			{
				Integer infoJobState = infoJob.getState();
				checkInfoJob(infoJob, infoJobState);
			}
			else
			{
				log.warn("skip check-info-job call (on-job-deleted event) - reason: job " + aJob.getJobLocator()
					+ " already detached from the info-job");
			}
		}
		catch (Throwable t)
		{
			log.error("can not handle spool-job-deleted event", t);
		}
	}

	/**
	 * Try to enqueue the next info-job from the store to process.
	 * 
	 * @param aSharedKey -
	 *            True is shared queue, else false.
	 */
	private void tryToProcessNextInfoJob(boolean aSharedKey)
	{
		// maintain sequenced key for the invocation queue
		if (aSharedKey == true)
		{
			// Cycles 1,2,3,4,5,0,1,... so shared calls rotate over six keys, s:0 to s:5.
			sharedIDX = sharedIDX < 5 ? sharedIDX + 1 : 0;
		}
		else
		{
			// Cycles 1 to 20 then 0, giving 21 keys, u:0 to u:20.
			unsharedIDX = unsharedIDX < 20 ? unsharedIDX + 1 : 0;
		}

		// set queue key
		String key = aSharedKey ? "s:" + sharedIDX : "u:" + unsharedIDX;

		invocationQueue.invoke(key, new Runnable()
		{
			public void run()
			{
				try
				{
					JobLocator locator = jobHandler.activateNextInfoJob();
					if (locator != null)
					{
						InfoJob ij = (InfoJob) jobHandler.getJob(locator);
						if (ij != null)
						{
							// Scheduling the first child starts the activated info-job. The
							// following call queues another attempt, so the chain runs until no
							// further info-job is activated. A null first child throws here and is
							// logged, ending the chain.
							jobHandler.scheduleJobToProcess(ij.getFirstChild().getJobLocator());
							tryToProcessNextInfoJob(false);
						}
					}
				}
				catch (Throwable t)
				{
					log.error("can't process next job from info-job queue", t);
				}
			}
		});
	}

	/**
	 * Check with the given info-job status the state of the info-job and set the complete flag if the info-job is
	 * green, or red without running childs.
	 * 
	 * @param aInfoJob -
	 *            Info job.
	 * @param aInfoJobStatus -
	 *            Info job status.
	 * @throws Exception
	 */
	private void checkInfoJob(final InfoJob aInfoJob, final Integer aInfoJobStatus) throws Exception
	{
		// Checks are keyed per info-job locator. The status is the one captured at enqueue time,
		// while running children are read when the task runs.
		invocationQueue.invoke("check:" + aInfoJob.getJobLocator(), new Runnable()
		{
			public void run()
			{
				try
				{
					// Order matters: green, or red with no running children, completes. Yellow
					// passivates. Green or red with running children is passivated as repeated
					// without pulling the next info-job. Any other state does the same only with
					// running EOMS children.
					if (SpoolJob.isGreen(aInfoJobStatus)
						|| (SpoolJob.isRed(aInfoJobStatus) && aInfoJob.hasRunningChilds() == false))
					{
						// info-job completed or have complete defect childs
						// set complete flag
						jobHandler.setInfoJobComplete(aInfoJob.getJobLocator(), aInfoJob.getSortVar());
						tryToProcessNextInfoJob(true);
					}
					else if (SpoolJob.isYellow(aInfoJobStatus))
					{
						// info-job in yellow
						// move this info-job to the passive store
						jobHandler.passivateInfoJob(aInfoJob.getJobLocator(), aInfoJob.getSortVar());
						tryToProcessNextInfoJob(true);
					}
					else if ((SpoolJob.isGreen(aInfoJobStatus) || SpoolJob.isRed(aInfoJobStatus))
						&& aInfoJob.hasRunningChilds() == true)
					{
						jobHandler.passivateRepeatedInfoJob(aInfoJob.getJobLocator());
					}

					else if (aInfoJob.hasRunningEOMSChilds())
					{
						jobHandler.passivateRepeatedInfoJob(aInfoJob.getJobLocator());
					}

				}
				catch (Throwable t)
				{
					log.error("can not handle job-changed event", t);
					// The next info-job is still pulled after a failed check, so a failure does
					// not end the chain of activations.
					tryToProcessNextInfoJob(true);
				}
			}
		});
	}
}

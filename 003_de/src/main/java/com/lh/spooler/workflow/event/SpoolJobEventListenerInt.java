/*
 * Spool-job event contract; all three callbacks default to empty bodies, so implementers override
 * only the events they need.
 */
package com.lh.spooler.workflow.event;

import com.lh.spooler.SpoolJob;

/**
 *  Simple <code>SpoolJob</code> event listener interface.
 */
public interface SpoolJobEventListenerInt
{
    default void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState){}
    default void spoolJobCreated(SpoolJob aJob){}
    default void spoolJobDeleted(SpoolJob aJob){}
}

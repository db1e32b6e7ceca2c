/*
 * Contract for info-job lifecycle callbacks; every method has an empty default body, so an
 * implementer overrides only the events it handles.
 */
package com.lh.spooler.workflow.event;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;

public interface InfoJobEventListenerInt
{
    default void infoJobCreated(InfoJob aInfoJob) {}
    default void infoJobCommited(InfoJob aInfoJob) {}
    default void infoJobDeleted(InfoJob aInfoJob) {}
    default void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob){}
    default void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState){}
}

package com.lh.spooler.workflow.event;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;

/**
 * InfoJob Event Listener.
 */
public class InfoJobEventListenerAdapter implements InfoJobEventListenerInt
{
  /**
   * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobCreated(com.lh.spooler.InfoJob)
   */
  public void infoJobCreated(InfoJob aInfoJob)
  {
  }

  /**
   * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobCommited(com.lh.spooler.InfoJob)
   */
  public void infoJobCommited(InfoJob aInfoJob)
  {
  }

  /**
   * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobUpdated(com.lh.spooler.InfoJob,
   *      com.lh.spooler.SpoolJob)
   */
  public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob)
  {
  }

  /**
   * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobStateUpdated(com.lh.spooler.InfoJob,
   *      com.lh.spooler.SpoolJob, java.lang.Integer, java.lang.Integer)
   */
  public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState)
  {
  }

  /**
   * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobDeleted(com.lh.spooler.InfoJob)
   */
  public void infoJobDeleted(InfoJob aInfoJob)
  {
  }
}

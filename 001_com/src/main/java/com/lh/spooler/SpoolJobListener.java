/*
 * Callbacks for a job's state change and its attachment to or removal from a parent, each
 * returning a ChangeInfoJobStateOperationResult.
 */
package com.lh.spooler;

public interface SpoolJobListener {
  public ChangeInfoJobStateOperationResult jobStateUpdated(SpoolJob aJob,
      Integer aOldState,
      Integer aNewState);
  
  public ChangeInfoJobStateOperationResult jobAddedToParent(SpoolJob aChild, SpoolJob aParent);
  
  public ChangeInfoJobStateOperationResult jobRemovedFromParent(SpoolJob aChild, SpoolJob aParent);
}

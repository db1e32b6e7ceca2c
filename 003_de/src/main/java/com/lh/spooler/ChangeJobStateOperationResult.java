package com.lh.spooler;

/**
 * Outcome of a spool-job state change: whether the state changed, from which to which state, and
 * the outcome for the job's info-job that follows its children's states.
 */
public class ChangeJobStateOperationResult {

  private final SpoolJob                            job;
  /**
   * False until set, so an unset result reads as "no state change".
   */
  private boolean                                   jobStateUpdated;
  /**
   * Integer rather than int, so states that were never set stay null instead of reading as 0.
   */
  private Integer                                   oldState;
  private Integer                                   newState;
  /**
   * Null when no info-job result is attached.
   */
  private ChangeInfoJobStateOperationResult         changeInfoJobStateOperationResult;

  public ChangeJobStateOperationResult(SpoolJob aJob) {
    job = aJob;
  }

  public SpoolJob getJob() {
    return job;
  }

  public boolean isJobStateUpdated() {
    return jobStateUpdated;
  }

  public void setJobStateUpdated(boolean aJobStateUpdated) {
    jobStateUpdated = aJobStateUpdated;
  }

  public Integer getOldState() {
    return oldState;
  }

  public void setOldState(Integer aOldState) {
    oldState = aOldState;
  }

  public Integer getNewState() {
    return newState;
  }

  public void setNewState(Integer aNewState) {
    newState = aNewState;
  }

  public ChangeInfoJobStateOperationResult getChangeInfoJobStateOperationResult() {
    return changeInfoJobStateOperationResult;
  }

  public void setChangeInfoJobStateOperationResult(ChangeInfoJobStateOperationResult aResult) {
    changeInfoJobStateOperationResult = aResult;
  }
}

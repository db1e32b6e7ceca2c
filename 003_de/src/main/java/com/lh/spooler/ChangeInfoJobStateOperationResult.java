package com.lh.spooler;

/**
 * Outcome of an info-job state check after one of its children changed: whether the info-job's
 * state changed, from which to which state, and the child it took its state from.
 */
public class ChangeInfoJobStateOperationResult {

  private final InfoJob   job;
  /**
   * Null until setChildJob is called.
   */
  private SpoolJob        childJob;
  /**
   * False until set, so an unset result reads as "no state change".
   */
  private boolean         jobStateUpdated;
  /**
   * Integer rather than int, so states that were never set stay null instead of reading as 0.
   */
  private Integer         oldState;
  private Integer         newState;

  public ChangeInfoJobStateOperationResult(InfoJob aJob) {
    job = aJob;
  }

  public InfoJob getJob() {
    return job;
  }

  public SpoolJob getChildJob() {
    return childJob;
  }

  public void setChildJob(SpoolJob aChildJob) {
    childJob = aChildJob;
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
}

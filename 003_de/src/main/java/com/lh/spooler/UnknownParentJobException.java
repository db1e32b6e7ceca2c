package com.lh.spooler;

/**
 * Thrown when a spool-job's parent job is not known (any more), e.g. while the job is being deleted.
 */
public class UnknownParentJobException extends RuntimeException {

  /**
   * Unchecked, so it passes through callers without throws clauses.
   */
  private static final long serialVersionUID = 0L;

  public UnknownParentJobException(String aMessage) {
    super(aMessage);
  }
}

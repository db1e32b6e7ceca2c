/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

/** A failure of the process service. */
public class ProcessServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProcessServiceException(String aMessage) {
    super(aMessage);
  }
}

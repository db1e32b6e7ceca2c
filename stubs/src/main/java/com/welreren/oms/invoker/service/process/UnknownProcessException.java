/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

/** The process service knows no process with the given id. */
public class UnknownProcessException extends ProcessServiceException {

  private static final long serialVersionUID = 1L;

  public UnknownProcessException(long aProcessID) {
    super("unknown process[" + aProcessID + "]");
  }
}

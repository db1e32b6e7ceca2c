/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

/** The life cycle of an EOMS process. */
public enum ProcessStatus {
  SCHEDULED, ACTIVE, TERMINATED
}

/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

import java.io.Serializable;

/** A resource a process holds, with the id of its lock. */
public class ProcessResource implements Serializable {

  private static final long serialVersionUID = 1L;

  private long lockID;
  private String resourceID;

  public long getLockID() { return lockID; }
  public void setLockID(long aLockID) { lockID = aLockID; }

  public String getResourceID() { return resourceID; }
  public void setResourceID(String aResourceID) { resourceID = aResourceID; }
}

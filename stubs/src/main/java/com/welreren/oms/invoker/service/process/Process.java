/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An EOMS process as the invoker reports it: id, status, times, locked resources and its
 * properties (name -> String or List of String).
 */
public class Process implements Serializable {

  private static final long serialVersionUID = 1L;

  private long id;
  private ProcessStatus status;
  private int priority;
  private long worker;
  private Date created, started, terminated, expires;
  private List<ProcessResource> resources;
  private Map properties;

  public long getID() { return id; }
  public void setID(long aID) { id = aID; }

  public ProcessStatus getStatus() { return status; }
  public void setStatus(ProcessStatus aStatus) { status = aStatus; }

  public int getPriority() { return priority; }
  public void setPriority(int aPriority) { priority = aPriority; }

  public long getWorker() { return worker; }
  public void setWorker(long aWorker) { worker = aWorker; }

  public Date getCreated() { return created; }
  public void setCreated(Date aCreated) { created = aCreated; }

  public Date getStarted() { return started; }
  public void setStarted(Date aStarted) { started = aStarted; }

  public Date getTerminated() { return terminated; }
  public void setTerminated(Date aTerminated) { terminated = aTerminated; }

  public Date getExpires() { return expires; }
  public void setExpires(Date aExpires) { expires = aExpires; }

  public List<ProcessResource> getResources() { return resources; }
  public void setResources(List<ProcessResource> aResources) { resources = aResources; }

  public Map getProperties() { return properties; }
  public void setProperties(Map aProperties) { properties = aProperties; }

  @Override
  public String toString() {
    return "process[" + id + ", " + status + "]";
  }
}

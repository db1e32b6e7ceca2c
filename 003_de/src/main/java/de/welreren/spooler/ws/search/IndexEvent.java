/*
 * Immutable record of one pending index change for a job: the job's locator plus a CREATE, UPDATE
 * or DELETE code, which SearchServiceImpl later applies to the index.
 */
package de.welreren.spooler.ws.search;

import com.lh.spooler.JobLocator;

import java.io.Serializable;

public class IndexEvent implements Serializable {

  private static final long serialVersionUID=1L;

    /**
    * insert/add an job-entry
    */
  public static final int CREATE=4;
    /**
    * update an indexed job-entry
    */
  public static final int UPDATE=8;
    /**
    * delete an indexed job-entry
    */
  public static final int DELETE=16;

  public final int event;
  public final JobLocator job;

  public IndexEvent(JobLocator aJob,int aEvent) {
    // Rejected at once because the locator is later used to look up or delete the job; the event
    // code itself is not checked here.
    if (aJob==null) {
      throw new IllegalArgumentException("job can not be null");
    }
    job=aJob;
    event=aEvent;
  }

  public Object getKey() {
    return job;
  }

  public String toString() {
    return job+"->["+event+"] @"+hashCode();
  }

}

/*
 * Builds a serializable snapshot of a spool job tree holding the version string, the locator, the
 * variables and the child entries. The two factories walk the job's children recursively under a
 * depth limit that counts the root as level one.
 */
package de.welreren.spooler.job.export;

import com.lh.spooler.JobLocator;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.SpoolJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportJobEntry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String version;
  private JobLocator locator;
  private Map variables;
  private List<ExportJobEntry> jobs;

  public ExportJobEntry()
  { // nothing
  }

  public JobLocator getLocator()
  {
    return locator;
  }

  public void setLocator(JobLocator aLocator)
  {
    locator = aLocator;
  }

  public Map getVariables()
  {
    return variables;
  }

  public void setVariables(Map aVariables)
  {
    variables = aVariables;
  }

  public List<ExportJobEntry> getJobs()
  {
    return jobs;
  }

  public void setJobs(List<ExportJobEntry> aJobs)
  {
    jobs = aJobs;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String aVersion)
  {
    version = aVersion;
  }

  /**
   * Integer.MAX_VALUE lifts the depth limit in practice, so the whole subtree is copied.
   */
  public static ExportJobEntry valueOfFull(SpoolJob aJob)
  {
    return parse(null, aJob, Integer.MAX_VALUE);
  }

  /**
   * Depth 2 keeps the root and its direct children, and those children get empty child lists.
   */
  public static ExportJobEntry valueOfShort(SpoolJob aJob)
  {
    return parse(null, aJob, 2);
  }

  private static ExportJobEntry parse(ExportJobEntry aParent, SpoolJob aJob, int aDepth)
  {
    ExportJobEntry entry = new ExportJobEntry();
    entry.setVersion(OMSSpoolerVersion.getVersion());
    entry.setLocator(aJob.getJobLocator());
    entry.setVariables(aJob.getAllVariables());
    entry.setJobs(new ArrayList<ExportJobEntry>());
    // For example, depth 2 gives restDepth 1, so each child is parsed with depth 1, whose
    // restDepth of 0 stops the descent.
    int restDepth = aDepth - 1;

    if(restDepth > 0)
    {
      for(SpoolJob child : aJob.getChilds()) parse(entry, child, restDepth);
    }

    // Each child adds itself to its parent's list, which is why the loop above ignores the return
    // value. The root has no parent and is only returned.
    if(aParent != null) aParent.getJobs().add(entry);

    return entry;
  }
}

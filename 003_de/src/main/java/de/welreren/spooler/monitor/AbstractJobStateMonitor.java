/*
 * Counts tracked jobs by state and reports the counts in colour groups for monitoring. Subclasses
 * fill jobStatesById from the loader and from job events. getMonitorData makes one pass over that
 * map, optionally skips red jobs that carry a configured marker, tallies per state and folds the
 * tallies into red, yellow, gray and green groups. Only states in the fixed report list appear,
 * each seeded with zero so that states with no jobs still show.
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.Config;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.SpoolerFactory;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractJobStateMonitor extends AbstractJobsMonitor
{
  // statics
  private static final int[] STATES_TO_REPORT = new int[] { SpoolJob.ABORTED, SpoolJob.FAILED, SpoolJob.WAITINGFORPRINTER,
    SpoolJob.SCHEDULED, SpoolJob.PROCESSING, SpoolJob.REPROCESSING };

  private static final String GROUP_RED = "red";
  private static final String GROUP_YELLOW = "yellow";
  private static final String GROUP_GRAY = "gray";
  private static final String GROUP_GREEN = "green";

  /**
   * Filled once in the constructor by asking SpoolJob which colour each reported state has; a
   * state that matches no colour gets no entry.
   */
  private final Map<Integer, String> reportingStatesAndGroups = new HashMap<Integer, String>();

  // fields
  private final boolean ignoreMarkedRedJobs;
  private final String redJobsIgnoreMarker;

  // factory
  private final SpoolerFactory factory;
  /**
   * Shared by the loader thread, the event callbacks and getMonitorData, hence a concurrent map
   * keyed by job id.
   */
  protected final ConcurrentHashMap<Long, JobStateData> jobStatesById;

  public AbstractJobStateMonitor(SpoolerFactory aFactory, String aSettingsPrefix)
  {
    for(int state : STATES_TO_REPORT)
    { 
      if(SpoolJob.isRed(state))
        reportingStatesAndGroups.put(state, GROUP_RED);
      else if(SpoolJob.isYellow(state))
          reportingStatesAndGroups.put(state, GROUP_YELLOW);
      else if(SpoolJob.isGray(state))
      	reportingStatesAndGroups.put(state, GROUP_GRAY);
      else if(SpoolJob.isGreen(state))
          reportingStatesAndGroups.put(state, GROUP_GREEN);
    }
    
    jobStatesById = new ConcurrentHashMap<Long, JobStateData>();
    
    factory = aFactory;

    // An empty marker, which is the default, turns the red-job filter off.
    redJobsIgnoreMarker = Config.getProperty(aSettingsPrefix + ".ignore-red-jobs-marked-by", "");
    ignoreMarkedRedJobs = redJobsIgnoreMarker.length() > 0;
  }

  @Override
  final protected void clearData()
  {
    jobStatesById.clear();
  }
  
  @Override
  protected AbstractJobHandler getJobHandler()
  {
    return factory.getSpooler().getJobHandler();
  }

  public final Collection<MonitoringServiceData.JobsGroup> getMonitorData()
  {
    final Map<Integer, Integer> states = new HashMap<Integer, Integer>();

    // The enumeration is weakly consistent: it allows concurrent updates and may or may not see
    // them.
    Enumeration<JobStateData> iter = jobStatesById.elements();
    
    while(iter.hasMoreElements())
    {
      JobStateData jobState = iter.nextElement();
      int state = jobState.getState();
      // Once a marker is configured, a red job carrying it is skipped, while a non-red job with
      // the same marker is still counted.
      if(ignoreMarkedRedJobs && redJobsIgnoreMarker.equals(jobState.getMarker()) && SpoolJob.isRed(state))
      {
        continue;
      }
      Integer value = states.get(state);
      value = value == null ? 1 : (value + 1);
      states.put(state, value);
    }

    final Map<String, MonitoringServiceData.JobsGroup> result = createEmptyJobsGroups();
    
    for(Map.Entry<Integer, Integer> entry : states.entrySet())
    {
      int state = entry.getKey();
      String groupName = reportingStatesAndGroups.get(state);

      // States outside the report list have no group and are dropped here.
      if(groupName == null) continue;
      
      MonitoringServiceData.JobsGroup group = result.get(groupName);

      String stateName = SpoolerUtil.getJobStateName(state).toLowerCase();
      // Reads the count back through its key, which gives the same number as entry.getValue().
      int count = states.get(entry.getKey());
      group.countByState.put(stateName, count);
      // The group total adds up its states, so 3 jobs in one state and 2 in another state of the
      // same group give a count of 5.
      group.count += count;
    }
    
    return result.values();
  }

  /**
   * Creates one group per distinct colour, each listing all of that colour's reported states at 0,
   * so that getMonitorData only overwrites counts.
   */
  private Map<String, MonitoringServiceData.JobsGroup> createEmptyJobsGroups()
  {
    Map<String, MonitoringServiceData.JobsGroup> groups = new HashMap<String, MonitoringServiceData.JobsGroup>();

    for(int state : STATES_TO_REPORT)
    {
      String groupName = reportingStatesAndGroups.get(state);
      MonitoringServiceData.JobsGroup group = groups.get(groupName);

      if(group == null)
      {
        group = new MonitoringServiceData.JobsGroup(groupName);
        groups.put(groupName, group);
      }

      group.countByState.put(SpoolerUtil.getJobStateName(state).toLowerCase(), 0);
    }

    return groups;
  }
  
  /**
   * Snapshot of a job's state and marker variable, taken when the entry is created.
   */
  protected static class JobStateData
  {
    private final int state;
    private final String marker;
    
    public JobStateData(FilterableInt aFilterableInt)
    {
      state = aFilterableInt.getState();
      // A missing marker is stored as null, and getMarker returns an empty string in its place, so
      // the equals check in getMonitorData needs no null test.
      marker = aFilterableInt.getVar("OMS:MARKER");
    }

    public int getState()
    {
      return state;
    }

    public String getMarker()
    {
      return marker == null ? "" : marker;
    }
  }
}

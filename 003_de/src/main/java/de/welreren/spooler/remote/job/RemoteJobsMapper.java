package de.welreren.spooler.remote.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Maps the {@link SpoolJob} object into a map according to the jobs table view.
 */
public class RemoteJobsMapper {

    /**
     * Key shared by mapJob and mapLoadingJob so loading placeholders and real jobs expose the
     * status color under the same name.
     */
    private static final String STATUS_COLOR_KEY = "STATUSCOLOR";

    private List<JobsTableColumnDescriptor> descriptors = new ArrayList<>();

    public RemoteJobsMapper(List<JobsTableColumnDescriptor> aDescriptors) {
        setColumnDescriptors(aDescriptors);
    }

    public void setColumnDescriptors(List<JobsTableColumnDescriptor> aDescriptors) {
        // The list is stored by reference, so later changes to the caller's list affect the "cols"
        // and mapValues output.
        descriptors = aDescriptors;
    }

    /**
     * Maps the {@link SpoolJob} to a map of job properties,
     * and additionally appends information about the current jobs table view columns.
     *
     * @param aJob a {@link SpoolJob} object to map
     * @return mapped result object
     */
    public Map<String, Object> mapJob(SpoolJob aJob) {
        Map<String, Object> result = new HashMap<>();
        result.put("JOBID", aJob.getJobID());
        result.put("INFOJOBID", aJob.getInfoJobID());

        Integer jobState = aJob.getState();
        result.put("STATUS", SpoolJob.getStateName(jobState));
        result.put(STATUS_COLOR_KEY, getStatusColor(jobState));

        result.put("DATATYPE", aJob.getDataType());
        result.put("JOB_HOME", aJob.getJobHome());

        // The marker key is added only when the variable is present, so consumers must treat a
        // missing key as no marker.
        String marker = aJob.getVar("OMS:MARKER", null);

        if (marker != null) {
            result.put("OMS:MARKER", marker);
        }

        // Each "cols" entry lines up by index with the current descriptors, holding "value" and,
        // when a sort pattern exists, "sort".
        result.put("cols", descriptors.stream().map(d -> mapToValueSort(d, aJob)).collect(Collectors.toList()));
        return result;
    }

    private Map<String, Object> mapToValueSort(JobsTableColumnDescriptor aDescriptor, SpoolJob aJob) {
        String sortPattern = aDescriptor.getSortPattern();
        Map<String, Object> map = new HashMap<>();
        // A blank or whitespace-only sort pattern is treated as absent, so no "sort" key is
        // written.
        if (sortPattern != null && sortPattern.trim().length() > 0) {
            String defaultValue = aDescriptor.getDefaultValue();
            String sort = aJob.getNoVariableString(sortPattern.trim(), defaultValue == null ? "" : defaultValue);
            // Numeric sorting falls back to the raw string when it does not parse, so one column
            // can hold both Long and String sort keys.
            map.put("sort", aDescriptor.isSortAsString() ? sort : castToLong(sort));
        }
        map.put("value", mapToValue(aDescriptor, aJob));
        return map;
    }

    /**
     * Maps only the table columns output values.
     *
     * @param aJob a {@link SpoolJob} instance to map columns
     * @return mapped column values
     */
    public List<String> mapValues(SpoolJob aJob) {
        return descriptors.stream().map(d -> mapToValue(d, aJob)).collect(Collectors.toList());
    }

    private String mapToValue(JobsTableColumnDescriptor aDescriptor, SpoolJob aJob) {
        String defaultValue = aDescriptor.getDefaultValue();
        return aJob.getNoVariableString(aDescriptor.getPattern(), defaultValue == null ? "" : defaultValue);
    }

    private Object castToLong(String aValue) {
        try {
            // Only plain decimal integers in long range convert, e.g. "42" becomes 42L, while
            // "4.2" or " 42" stay strings.
            return new Long(aValue);
        } catch (NumberFormatException nfe) {
            return aValue;
        }
    }

    /**
     * Maps the {@link SpoolJob}s array.
     *
     * @param aJobs {@link SpoolJob} instances to map
     * @return mapped job objects
     */
    public List<Map<String, Object>> mapJobs(SpoolJob... aJobs) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SpoolJob job : aJobs) {
            result.add(mapJob(job));
        }
        return result;
    }

    /**
     * Maps the job and places the mapped children jobs into "children" group.
     *
     * @param aJob a {@link SpoolJob} instance to map
     * @return a map with job properties and children as group attribute.
     */
    public Map<String, Object> mapJobWithChildren(SpoolJob aJob) {
        Map<String, Object> result = mapJob(aJob);
        List<Map<String, Object>> children = new ArrayList<>();
        for (SpoolJob childJob : aJob.getChilds()) {
            // Recurses through the whole child tree; children are added only when non-empty, so
            // leaf jobs have no "children" key.
            children.add(mapJobWithChildren(childJob));
        }
        if (children.size() > 0) {
            result.put("children", children);
        }
        return result;
    }

    /**
     * Maps the {@link JobLocator} as a loading process for the {@link SpoolJob}
     *
     * @param aLocator locator to map
     * @return mapped job locator
     */
    public Map<String, Object> mapLoadingJob(JobLocator aLocator) {
        Map<String, Object> result = new HashMap<>();
        result.put("JOBID", aLocator.getJobID());
        result.put("INFOJOBID", aLocator.getInfoJobID());

        Integer jobState = SpoolJob.LOADING;
        result.put("STATUS", SpoolJob.getStateName(jobState));
        result.put(STATUS_COLOR_KEY, getStatusColor(jobState));

        // Loading entries have no "cols", so consumers must cope with rows that lack column data.
        result.put("SHOWNAME", "loading...");
        return result;
    }

    /**
     * Maps the {@link JobLocator}s into job objects, with initial 'loading...' show name.
     *
     * @param aLocators locators to map
     * @return mapped locators list
     */
    public List<Map<String, Object>> mapLoadingJobs(Collection<JobLocator> aLocators) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (JobLocator locator : aLocators) {
            result.add(mapLoadingJob(locator));
        }
        return result;
    }

    /**
     * Checks run in order red, gray, yellow, green, so a state matching several groups gets the
     * first match.
     */
    private String getStatusColor(Integer aJobState) {
        if (SpoolJob.isRed(aJobState)) {
            return "RED";
        }
        if (SpoolJob.isGray(aJobState)) {
            return "GRAY";
        }
        if (SpoolJob.isYellow(aJobState)) {
            return "YELLOW";
        }
        if (SpoolJob.isGreen(aJobState)) {
            return "GREEN";
        }
        return "*UNKNOWN*";
    }

}

package de.welreren.spooler.http.servlet;

import static org.junit.Assert.assertEquals;

import com.lh.spooler.JobLocator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The range export of the jobs table (/oms/jobs-export with "from" and "to"): the info jobs
 * between the two bounds, also when a bound's job is no longer in the spooler.
 */
public class GetJobsExportTest {

    @SuppressWarnings("unchecked")
    private static List<JobLocator> range(List<JobLocator> aLocators, JobLocator aFrom, JobLocator aTo) throws Exception {
        // getRange is private; reflection calls it on a new GetJobsExport.
        Method getRange = GetJobsExport.class.getDeclaredMethod("getRange", List.class, JobLocator.class, JobLocator.class);
        getRange.setAccessible(true);
        return (List<JobLocator>) getRange.invoke(new GetJobsExport(), aLocators, aFrom, aTo);
    }

    @Test
    public void aRangeWhoseBoundsAreGoneExportsTheJobsBetweenThem() throws Exception {
        List<JobLocator> jobs = Arrays.asList(new JobLocator(1L, 1L), new JobLocator(3L, 3L),
            new JobLocator(5L, 5L), new JobLocator(7L, 7L));
        // jobs 2 and 9 were deleted after the table showed them
        assertEquals(jobs.subList(1, 4), range(jobs, new JobLocator(2L, 2L), new JobLocator(9L, 9L)));
        // Bounds given in reverse, and 6 is not in the list: the jobs between 3 and 6, so 3 and 5
        // (subList(1, 3)).
        assertEquals(jobs.subList(1, 3), range(jobs, new JobLocator(6L, 6L), new JobLocator(3L, 3L)));
    }
}

/*
 * Returns print details for one job found by its locator. These are the data type, printer, state
 * and an optional page range. The printer name and page range are derived from job variables with
 * fallbacks. A job that cannot be found gives an error code and details in the same message type
 * instead.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/** Processor for the jobPrintData message. Returns print details about a job. */

public class GetJobPrintDataProcessor extends RemoteSessionMessageProcessor
{

    @Override
    public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
    {
        JobLocator jobLocator = aMessage.getMandatory("jobLocator", JobLocator.class);
        SpoolJob job = JobHandlerUtil.getJob(jobLocator);
        RemoteMessage message = new RemoteMessage().withType("jobPrintData").with("jobLocator", jobLocator);
        // The "jobLocator" field is set on both the found and not-found replies.
        return job != null
               ? message
                 .with("jobDataType", job.getVar("DATATYPE"))
                 .with("jobPrinter", getJobPrinter(job))
                 .with("jobState", job.getState())
                 .withOptional("jobPages", jobPages(job))
               : message.with("errorCode", "job.not-found")
                 .with("errorDetails", "Job [" + jobLocator + "] not found");
    }

    private String getJobPrinter(SpoolJob aJob)
    {
        // LOCALQUEUE takes precedence over JOBPRINTER; the result is null when neither is set.
        String jobPrinter = aJob.getVar("LOCALQUEUE");
        if (jobPrinter == null)
        {
            jobPrinter = aJob.getVar("JOBPRINTER");
        }

        return jobPrinter;
    }

    /**
     * Without STARTPAGE and ENDPAGE as integers the range is 1 to NUMBERPAGES; returns null when
     * that is no integer either, so jobPages is simply left out of the reply.
     */
    private Integer[] jobPages(SpoolJob aJob)
    {
        try
        {
            // A missing or non-numeric variable throws here, for example new Integer(null) throws
            // NumberFormatException. STARTPAGE "3" and ENDPAGE "7" give [3, 7].
            return new Integer[] {
                new Integer(aJob.getVar("STARTPAGE")),
                new Integer(aJob.getVar("ENDPAGE"))
            };
        }
        catch(Throwable aThrowable)
        {
            return jobPagesFromNumberOfPages(aJob);
        }
    }

    private Integer[] jobPagesFromNumberOfPages(SpoolJob aJob)
    {
        try
        {
            // With NUMBERPAGES "12" this gives [1, 12].
            return new Integer[] {
                Integer.valueOf(1),
                new Integer(aJob.getVar("NUMBERPAGES"))
            };
        }
        catch(Throwable aThrowable)
        {
            return null;
        }
    }
}

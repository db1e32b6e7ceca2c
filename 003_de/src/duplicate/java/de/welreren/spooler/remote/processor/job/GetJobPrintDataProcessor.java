/*
 * Answers a request for one job's print data. It reads the mandatory job locator, looks the job
 * up, and builds a "jobPrintData" reply that always echoes the locator. A found job adds its
 * state, plus an optional data type, printer and page range from the helpers below. A missing job
 * adds an error code and details instead of throwing.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetJobPrintDataProcessor extends RemoteSessionMessageProcessor {
	@Override
	@Nonnull
	public RemoteMessage processSessionMessage(@Nonnull RemoteMessageService aService, @Nonnull RemoteMessage aMessage)
			throws Exception {
		JobLocator jobLocator = aMessage.getMandatory("jobLocator", JobLocator.class);
		SpoolJob job = JobHandlerUtil.getJob(jobLocator);
		RemoteMessage message = new RemoteMessage().withType("jobPrintData")
				.with("jobLocator", jobLocator);
		// Each helper may return null, which is why those three values go through withOptional
		// while the state goes through with.
		return job != null
			? message.with("jobState", job.getState())
					.withOptional("jobDataType", job.getVar("DATATYPE"))
					.withOptional("jobPrinter", getJobPrinter(job))
					.withOptional("jobPages", jobPages(job))
			: message.with("errorCode", "job.not-found")
					.with("errorDetails", "Job [" + jobLocator + "] not found");
	}

	@Nullable
	private String getJobPrinter(@Nonnull SpoolJob aJob) {
		// LOCALQUEUE wins, and JOBPRINTER is read only when LOCALQUEUE is null; if both are null
		// the result is null.
		String jobPrinter = aJob.getVar("LOCALQUEUE");
		if (jobPrinter == null) {
			jobPrinter = aJob.getVar("JOBPRINTER");
		}
		return jobPrinter;
	}

	@Nullable
	private static Integer[] jobPages(@Nonnull SpoolJob aJob) {
		// An explicit STARTPAGE/ENDPAGE pair wins over the page count; for example, NUMBERPAGES
		// "12" alone gives {1, 12}.
		Integer[] pages = jobPagesFromStartEndPages(aJob);
		return pages != null ? pages : jobPagesFromNumberOfPages(aJob);
	}

	@Nullable
	private static Integer[] jobPagesFromNumberOfPages(@Nonnull SpoolJob aJob) {
		// A missing or non-numeric NUMBERPAGES makes the Integer constructor throw, and that
		// yields null instead of an error.
		try {
			return new Integer[] {
					Integer.valueOf(1), new Integer(aJob.getVar("NUMBERPAGES"))
			};
		} catch (Throwable t) {
			return null;
		}
	}

	@Nullable
	private static Integer[] jobPagesFromStartEndPages(@Nonnull SpoolJob aJob) {
		// If either variable is missing or non-numeric, the result is null, so the caller falls
		// back to the page count.
		try {
			return new Integer[] {
					new Integer(aJob.getVar("STARTPAGE")), new Integer(aJob.getVar("ENDPAGE"))
			};
		} catch (Throwable t) {
			return null;
		}
	}
}

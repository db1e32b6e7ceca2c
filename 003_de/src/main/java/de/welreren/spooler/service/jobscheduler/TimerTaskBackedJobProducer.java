/*
 * Turns active schedules into TimerTasks on one daemon Timer. Each firing creates a job named
 * after the schedule through the JobHandlerInt and commits it with a new empty temp file and the
 * schedule's mappings as variables. addAll replaces everything: it cancels the old tasks and
 * schedules the new ones. Inactive schedules are kept in the list but get no task.
 */
package de.welreren.spooler.service.jobscheduler;

import com.lh.spooler.input.InternalInterfaceJobID;
import com.lh.spooler.workflow.JobHandlerInt;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class TimerTaskBackedJobProducer {

	private static final Logger log = Logger.getLogger("spooler.service.jobscheduler.scheduling-service.task-scheduler");

	private static final String TEMP_FILE_PREFIX = "tmp";
	private static final String TEMP_FILE_SUFFIX = ".spo";

	/**
	 * Captured once on first use and reused for every later delay calculation.
	 */
	private static ZoneOffset systemOffset;


	private final JobHandlerInt jobHandler;
	private final List<JobSchedule> schedules = new ArrayList<>();
	private final List<TimerTask> timerTasks = new ArrayList<>();
	/**
	 * Daemon thread, so it does not keep the JVM alive; all tasks run one after another on this
	 * single thread.
	 */
	private final Timer timer = new Timer("scheduling-service.task-scheduler", true);

	public TimerTaskBackedJobProducer(@Nonnull final JobHandlerInt aJobHandler) {
		jobHandler = aJobHandler;
	}

	@Nonnull
	public List<JobSchedule> copy() {
		// A read-only view of the live list, not a snapshot, so later addAll calls show through
		// it.
		return Collections.unmodifiableList(schedules);
	}

	public synchronized void addAll(@Nonnull final List<JobSchedule> aSchedules) {
		clearAll();
		schedules.addAll(aSchedules);
		timerTasks.addAll(
			schedules.stream()
				.filter(JobSchedule::isActive)
				.map(this::createTimerTask)
				.collect(Collectors.toList())
		);
	}

	private synchronized void clearAll() {
		schedules.clear();
		timerTasks.forEach(TimerTask::cancel);
		timerTasks.clear();
	}

	@Nonnull
	private TimerTask createTimerTask(@Nonnull final JobSchedule aJobSchedule) {
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try	{
					jobHandler.commitJob(
						jobHandler.createJob(new InternalInterfaceJobID(aJobSchedule.getName())),
						File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX),
						aJobSchedule.getVariableMappings().stream().collect(Collectors.toMap(m -> m.name, m -> m.value))
					);
				} catch (final Throwable t) {
					log.error("can't create scheduled job", t);
				}
			}
		};

		// determine initial delay and period
		final long now = System.currentTimeMillis();
		// Next run in local time converted to epoch ms; example: next run 14:00:00, now 13:59:30
		// gives a delay of 30000 ms.
		final long nextRun = aJobSchedule.calculateNextRun().toInstant(getSystemOffset()).toEpochMilli();
		// Unit duration times count; example: HOURS with period 6 gives 3600000 * 6 = 21600000 ms,
		// and units such as MONTHS use their estimated duration.
		final long periodMs = aJobSchedule.getPeriodUnit().getDuration().toMillis() * aJobSchedule.getPeriod();

		// schedule
		timer.scheduleAtFixedRate(task, (nextRun - now), periodMs);

		return task;
	}

	@Nonnull
	private static ZoneOffset getSystemOffset() {
		if (systemOffset == null) {
			systemOffset = OffsetDateTime.now().getOffset();
		}
		return systemOffset;
	}

}

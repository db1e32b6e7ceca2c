/*
 * Keeps job schedules persisted in "schedules.xml" in the given config directory and runs them
 * through a TimerTaskBackedJobProducer. start reads the file and installs its schedules as timers.
 * setSchedules replaces all schedules, rewrites the file and returns the stored schedules with
 * their first run moved to the next due time. Errors while reading or writing are logged, not
 * thrown.
 */
package de.welreren.spooler.service.jobscheduler;

import com.lh.spooler.workflow.JobHandlerInt;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class DefaultJobSchedulingService implements JobSchedulingService {

	private static final Logger log = Logger.getLogger("spooler.service.jobscheduler.scheduling-service");

	private final Path config;
	private final TimerTaskBackedJobProducer schedules;

	public DefaultJobSchedulingService(
		@Nonnull final JobHandlerInt aJobHandler,
		@Nonnull final Path aConfigDir
	) {
		schedules = new TimerTaskBackedJobProducer(aJobHandler);
		config = aConfigDir.resolve("schedules.xml");
	}

	@Override
	public void start() {
		// load goes through setSchedules, so the file is rewritten right after it is read.
		load();
		final List<JobSchedule> items = schedules.copy();
		final int size = items.size();
		// The active count is logged only when at least one task was loaded.
		final long active = items.stream().filter(JobSchedule::isActive).count();
		log.info("started, " + items.size() + " tasks loaded" + (size > 0 ? ", " + active + " active" : ""));
	}

	@Override
	public void stop() {
		log.info("stopped");
	}

	@Override
	@Nonnull
	public List<JobSchedule> getSchedules() {
		// One shared instant, so every returned next run is computed against the same now.
		final LocalDateTime now = LocalDateTime.now();

		// Each copy's first run is replaced by its next run at or after now; save writes these
		// copies, so the stored first run moves forward to the next due time.
		return schedules.copy()
			.stream()
			.map((final JobSchedule s) -> new JobSchedule(
				s.getName(),
				s.isActive(),
				s.calculateNextRun(now),
				s.getPeriodUnit(),
				s.getPeriod(),
				s.getVariableMappings()
			))
			.collect(Collectors.toList());
	}

	@Override
	public synchronized List<JobSchedule> setSchedules(@Nonnull final List<JobSchedule> aSchedules) {
		// addAll cancels the existing timers first, so this is a full replacement, not a merge.
		schedules.addAll(aSchedules);
		save();
		return getSchedules();
	}

	private void load() {
		try	{
			if (Files.exists(config)) {
				// An empty file means no schedules; a missing file is created empty and nothing is
				// scheduled.
				if (Files.size(config) > 0) {
					try (final InputStream input = Files.newInputStream(config)) {
						setSchedules(JobScheduleXML.read(input));
					}
				}
			} else {
				Files.createFile(config);
			}
		} catch (final Throwable t) {
			log.error("can't load scheduled jobs", t);
		}
	}

	private void save() {
		try (final OutputStream output = Files.newOutputStream(config)) {
			JobScheduleXML.write(output, getSchedules());
		} catch (final Throwable t) {
			log.error("can't save scheduled jobs", t);
		}
	}

}

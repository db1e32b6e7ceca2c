/*
 * Contract for starting and stopping job scheduling and for reading or replacing the full list of
 * schedules.
 */
package de.welreren.spooler.service.jobscheduler;

import java.util.List;

import javax.annotation.Nonnull;

public interface JobSchedulingService {

	@Nonnull
	List<JobSchedule> getSchedules();

	List<JobSchedule> setSchedules(@Nonnull final List<JobSchedule> aSchedules);

	void start();

	void stop();

}

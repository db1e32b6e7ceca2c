/*
 * Describes one recurring job immutably: name, active flag, first run, period count and unit, and
 * the variable mappings handed to each created job. calculateNextRun steps from the first run by
 * whole periods to the first time not before a given instant. The constructor always adds a
 * SCHEDULE_NAME mapping holding the schedule name, and it keeps the mappings sorted by name and
 * unique.
 */
package de.welreren.spooler.service.jobscheduler;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class JobSchedule {

	/**
	 * Mapping key the constructor fills with the schedule name.
	 */
	private static final String NAME = "SCHEDULE_NAME";

	private final String name;
	private final boolean isActive;
	private final ChronoUnit periodUnit;
	private final long period;
	private final LocalDateTime firstRun;
	private final List<VariableMapping> variableMappings;

	public JobSchedule(
		@Nonnull final String aName,
		final boolean aIsActive,
		@Nonnull final LocalDateTime aFirstRun,
		@Nonnull final ChronoUnit aPeriodUnit,
		final long aPeriod,
		@Nonnull final List<VariableMapping> aVariableMappings
	) {
		name = aName;
		isActive = aIsActive;
		firstRun = aFirstRun;
		periodUnit = aPeriodUnit;
		period = aPeriod;

		// copy values and add NAME
		final List<VariableMapping> mappings = new ArrayList<>();
		// NAME goes in first and the TreeSet keeps the first item for each name, so a caller's own
		// SCHEDULE_NAME or a duplicate name is dropped. Example: name "n" with mappings B, A,
		// SCHEDULE_NAME=x gives A, B, SCHEDULE_NAME=n.
		mappings.add(new VariableMapping(NAME, name));
		mappings.addAll(aVariableMappings);

		// TreeSet with comparator comparing all items by 'name' and then collect into a list
		variableMappings = Collections.unmodifiableList(
			mappings.stream()
				.collect(Collectors.collectingAndThen(
					Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(v -> v.name))),
					ArrayList::new
				))
			);
	}

	@Nonnull
	public String getName() {
		return name;
	}

	public boolean isActive() {
		return isActive;
	}

	@Nonnull
	public LocalDateTime getFirstRun() {
		return firstRun;
	}

	public long getPeriod() {
		return period;
	}

	@Nonnull
	public ChronoUnit getPeriodUnit() {
		return periodUnit;
	}

	@Nonnull
	public List<VariableMapping> getVariableMappings() {
		return variableMappings;
	}

	@Override
	@Nonnull
	public String toString() {
		return "scheduledJob[" + name + "]" + (isActive() ? "" : " (inactive)");
	}

	/**
	 * Name/value pair that becomes one job variable.
	 */
	public static class VariableMapping {
		public final String name;
		public final String value;

		public VariableMapping(@Nonnull final String aName, @Nonnull final String aValue) {
			name = aName;
			value = aValue;
		}
	}

	@Nonnull
	public LocalDateTime calculateNextRun() {
		return calculateNextRun(LocalDateTime.now());
	}

	@Nonnull
	public LocalDateTime calculateNextRun(@Nonnull final LocalDateTime aNow) {
		// start with firstRun and add periods until the result is after (or equal) to now.
		LocalDateTime run = firstRun;
		// Example: first run 08:00, period 6 HOURS, now 15:00 steps 08:00, 14:00, 20:00 and
		// returns 20:00; a first run at or after now is returned unchanged.
		while (run.isBefore(aNow)) {
			run = run.plus(period, periodUnit);
		}
		return run;
	}

}

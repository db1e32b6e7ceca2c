/*
 * Mutable snapshot of spooler state with public fields: the monitoring service's collectData()
 * fills the raw values, and each *Avg field is filled afterwards by the nested average builder
 * from a series of snapshots. The builder keeps one integer averages builder per averaged counter.
 * update() feeds a snapshot into whichever of the min, mid and max tiers its creation date
 * qualifies for. setAverages() writes the results back into a snapshot together with the tier
 * intervals and range. JobsGroup and PrinterData are nested row types for job groups and printers.
 */
package de.welreren.spooler.monitor;

import de.welreren.spooler.eoms.EOMSRegistry;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitoringServiceData {
	//info and spool jobs stats
	public final Date created = new Date();
	
	public AbstractJobsMonitor.Status infoJobsMonitorStatus;
	public Collection<JobsGroup> infoJobsGroups;

	public AbstractJobsMonitor.Status spoolJobsMonitorStatus;
	public Collection<JobsGroup> spoolJobsGroups;
	
	/**
	 * Each raw int is paired with an *Avg holder that stays null until setAverages() runs on this
	 * snapshot.
	 */
	public int activeThreads;
	public NumericAveragesHolder activeThreadsAvg;
	
	public int jobEventsQueueSize;
	public NumericAveragesHolder jobEventsQueueSizeAvg;
	
	public int infoJobEventsQueueSize;
	public NumericAveragesHolder infoJobEventsQueueSizeAvg;
	
	public int jobsPerMin;
	public NumericAveragesHolder jobsPerMinAvg;
	
	public int jobsPerDay;
	public NumericAveragesHolder jobsPerDayAvg;

	public int subJobsPerMin;
	public NumericAveragesHolder subJobsPerMinAvg;
	
	public int subJobsPerDay;
	public NumericAveragesHolder subJobsPerDayAvg;
	
	public int activePrintProcesses;
	public NumericAveragesHolder activePrintProcessesAvg;
	
	/**
	 * Maximum values like this one have no averaged companion and are passed through as collected.
	 */
	public int maxActivePrintProcesses;
	
	public boolean isDirectoryScanActive;
	public boolean isLPDActive;
	public boolean isOMSActive;
	public boolean isSAPActive;
	
	public int lpdPoolSize;
	public NumericAveragesHolder lpdPoolSizeAvg;
	
	public int maxLPDPoolSize;
	
	public int currentSAPJobsPoolSize;
	public NumericAveragesHolder currentSAPJobsPoolSizeAvg;
	public int maxCurrentSAPJobsPoolSize;
	public int pendingSAPJobsPoolSize;
	public NumericAveragesHolder pendingSAPJobsPoolSizeAvg;
	
	/**
	 * Lengths of the three averaging tiers and the range, copied from the builder by
	 * setAverages().
	 */
	public long avgMinInterval;
	public long avgMidInterval;
	public long avgMaxInterval;
	public AverageMonitorDataBuilder.Range avgRange;
	
	public List<EOMSRegistry.SystemDescriptor> systems;
	
	public List<PrinterData> printers;
	
	/**
	 * A fresh builder is needed per averaging pass because it accumulates state across update()
	 * calls.
	 */
	public static MonitoringServiceDataAverageBuilder getAverageBuilder(Date aDate) {
		return new MonitoringServiceDataAverageBuilder(aDate);
	}

	
	/**
	 * One IntegerAveragesBuilder per averaged int field; adding an averaged field means adding a
	 * builder here, feeding it in all three tiers of update() and reading it in setAverages().
	 */
	private static class MonitoringServiceDataAverageBuilder extends AverageMonitorDataBuilder<MonitoringServiceData> {
		private IntegerAveragesBuilder activeThreadsBuilder;
		private IntegerAveragesBuilder jobEventsQueueSizeBuilder;
		private IntegerAveragesBuilder infoJobEventsQueueSizeBuilder;
		private IntegerAveragesBuilder jobsPerMinBuilder;
		private IntegerAveragesBuilder jobsPerDayBuilder;
		private IntegerAveragesBuilder subJobsPerMinBuilder;
		private IntegerAveragesBuilder subJobsPerDayBuilder;
		private IntegerAveragesBuilder activePrintProcessesBuilder;
		private IntegerAveragesBuilder lpdPoolSizeBuilder;
		private IntegerAveragesBuilder currentSAPJobsPoolSizeBuilder;
		private IntegerAveragesBuilder pendingSAPJobsPoolSizeBuilder;
		
		public MonitoringServiceDataAverageBuilder(Date aDate) {
			super(aDate);
			
			activeThreadsBuilder = new IntegerAveragesBuilder();
			jobEventsQueueSizeBuilder = new IntegerAveragesBuilder();
			infoJobEventsQueueSizeBuilder = new IntegerAveragesBuilder();
			jobsPerMinBuilder = new IntegerAveragesBuilder();
			jobsPerDayBuilder = new IntegerAveragesBuilder();
			subJobsPerMinBuilder = new IntegerAveragesBuilder();
			subJobsPerDayBuilder = new IntegerAveragesBuilder();
			activePrintProcessesBuilder = new IntegerAveragesBuilder();
			lpdPoolSizeBuilder = new IntegerAveragesBuilder();
			currentSAPJobsPoolSizeBuilder = new IntegerAveragesBuilder();
			pendingSAPJobsPoolSizeBuilder = new IntegerAveragesBuilder();
		}


		@Override
		public void update(MonitoringServiceData aData, Date aSamplingDate) {
			// Tier membership is decided from the snapshot's own created date, not from the
			// aSamplingDate argument; one snapshot may count toward any combination of the three
			// tiers.
			if (checkMinAvg(aData.created)) {
				activeThreadsBuilder.updateMin(aData.activeThreads);
				jobEventsQueueSizeBuilder.updateMin(aData.jobEventsQueueSize);
				infoJobEventsQueueSizeBuilder.updateMin(aData.infoJobEventsQueueSize);
				jobsPerMinBuilder.updateMin(aData.jobsPerMin);
				jobsPerDayBuilder.updateMin(aData.jobsPerDay);
				subJobsPerMinBuilder.updateMin(aData.subJobsPerMin);
				subJobsPerDayBuilder.updateMin(aData.subJobsPerDay);
				activePrintProcessesBuilder.updateMin(aData.activePrintProcesses);
				lpdPoolSizeBuilder.updateMin(aData.lpdPoolSize);
				currentSAPJobsPoolSizeBuilder.updateMin(aData.currentSAPJobsPoolSize);
				pendingSAPJobsPoolSizeBuilder.updateMin(aData.pendingSAPJobsPoolSize);
			}

			if (checkMidAvg(aData.created)) {
				activeThreadsBuilder.updateMid(aData.activeThreads);
				jobEventsQueueSizeBuilder.updateMid(aData.jobEventsQueueSize);
				infoJobEventsQueueSizeBuilder.updateMid(aData.infoJobEventsQueueSize);
				jobsPerMinBuilder.updateMid(aData.jobsPerMin);
				jobsPerDayBuilder.updateMid(aData.jobsPerDay);
				subJobsPerMinBuilder.updateMid(aData.subJobsPerMin);
				subJobsPerDayBuilder.updateMid(aData.subJobsPerDay);
				activePrintProcessesBuilder.updateMid(aData.activePrintProcesses);
				lpdPoolSizeBuilder.updateMid(aData.lpdPoolSize);
				currentSAPJobsPoolSizeBuilder.updateMid(aData.currentSAPJobsPoolSize);
				pendingSAPJobsPoolSizeBuilder.updateMid(aData.pendingSAPJobsPoolSize);
			}

			if (checkMaxAvg(aData.created)) {
				activeThreadsBuilder.updateMax(aData.activeThreads);
				jobEventsQueueSizeBuilder.updateMax(aData.jobEventsQueueSize);
				infoJobEventsQueueSizeBuilder.updateMax(aData.infoJobEventsQueueSize);
				jobsPerMinBuilder.updateMax(aData.jobsPerMin);
				jobsPerDayBuilder.updateMax(aData.jobsPerDay);
				subJobsPerMinBuilder.updateMax(aData.subJobsPerMin);
				subJobsPerDayBuilder.updateMax(aData.subJobsPerDay);
				activePrintProcessesBuilder.updateMax(aData.activePrintProcesses);
				lpdPoolSizeBuilder.updateMax(aData.lpdPoolSize);
				currentSAPJobsPoolSizeBuilder.updateMax(aData.currentSAPJobsPoolSize);
				pendingSAPJobsPoolSizeBuilder.updateMax(aData.pendingSAPJobsPoolSize);
			}
			
			// Remembers the most recently fed snapshot in the base builder's field.
			lastSnapshot = aData;
		}


		/**
		 * Every holder is built with 0 as its default value; call this after all snapshots are
		 * fed, since it reads the builders' current state.
		 */
		@Override
		public void setAverages(MonitoringServiceData aData) {
			aData.activeThreadsAvg = activeThreadsBuilder.getAveragesWithDefaults(0);
			aData.jobEventsQueueSizeAvg = jobEventsQueueSizeBuilder.getAveragesWithDefaults(0);
			aData.infoJobEventsQueueSizeAvg = infoJobEventsQueueSizeBuilder.getAveragesWithDefaults(0);
			aData.jobsPerMinAvg = jobsPerMinBuilder.getAveragesWithDefaults(0);
			aData.jobsPerDayAvg = jobsPerDayBuilder.getAveragesWithDefaults(0);
			aData.subJobsPerMinAvg = subJobsPerMinBuilder.getAveragesWithDefaults(0);
			aData.subJobsPerDayAvg = subJobsPerDayBuilder.getAveragesWithDefaults(0);
			aData.activePrintProcessesAvg = activePrintProcessesBuilder.getAveragesWithDefaults(0);
			aData.lpdPoolSizeAvg = lpdPoolSizeBuilder.getAveragesWithDefaults(0);
			aData.currentSAPJobsPoolSizeAvg = currentSAPJobsPoolSizeBuilder.getAveragesWithDefaults(0);
			aData.pendingSAPJobsPoolSizeAvg = pendingSAPJobsPoolSizeBuilder.getAveragesWithDefaults(0);
			
			aData.avgMinInterval = getMinInterval();
			aData.avgMidInterval = getMidInterval();
			aData.avgMaxInterval = getMaxInterval();
			
			aData.avgRange = getRange();
		}
		
	}
	
	
	/**
	 * Per-group job counts: countByState maps a state name to its count and count holds the group
	 * total; both start empty or zero and are filled in by whoever builds the group.
	 */
	public static class JobsGroup {
		public final String name;
		public final Map<String, Integer> countByState;
		public int count;
		
		
		public JobsGroup(String aName) {
			name = aName;
			countByState = new HashMap<String, Integer>();
			count = 0;
		}
	}

	
	/**
	 * Immutable per-printer row; the monitoring service sets redirectedTo to -1 when the printer
	 * has no redirection target.
	 */
	public static class PrinterData {
		public final long id;
		public final String name;
		public final boolean onHold;
		public final boolean redirected;
		public final long redirectedTo;
		public final int queueSize;
		
		
		public PrinterData(long aId, String aName, boolean aOnHold, boolean aRedirected, long aRedirectedTo, int aQueueSize) {
			id = aId;
			name = aName;
			onHold = aOnHold;
			redirected = aRedirected;
			redirectedTo = aRedirectedTo;
			queueSize = aQueueSize;
		}
	}

}

package de.welreren.spooler.monitor;

import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.monitor.MonitoringServiceData.PrinterData;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

/**
 * Spooler monitoring service.
 * 
 * Collects various spooler statistics and maintains past activity.
 */
public class MonitoringService implements
		InfoJobEventListenerInt,
		SpoolJobEventListenerInt {

	/** Logger */
	private static final Logger log = Logger
			.getLogger("spooler.monitoring-service");

	/** Size of the circular buffer */
	private static final int BUFFER_SIZE = 1440;

	/** One minute as nanoseconds */
	private static final long NANOSECONDS_IN_MINUTE = 60L * 1000 * 1000 * 1000;

	/** One day as nanoseconds */
	private static final long NANOSECONDS_IN_DAY = 24L * 60 * 60 * 1000 * 1000 * 1000;

	/** Spooler factory */
	private SpoolerFactory factory;

	/** InfoJobs state monitor */
	private InfoJobStateMonitor infoJobStateMonitor;

	/** SpoolJobs state monitor */
	private SpoolJobStateMonitor spoolJobStateMonitor;

	/** Printers to monitor */
	private List<PrinterLocator> printersToMonitor;

	/** If set to <code>true</code> then monitoring agent will collect data from all known printers */
	private boolean monitorAllPrinters;

	/** Number of jobs per minute */
	private int jobsPerMinute;

	/** Last number of jobs per minute */
	private int lastJobsPerMinute;

	/** Number of jobs per day */
	private int jobsPerDay;

	/** Last number of jobs per day */
	private int lastJobsPerDay;

	/** Number of sub-jobs per minute */
	private int subJobsPerMinute;

	/** Last number of sub-jobs per minute */
	private int lastSubJobsPerMinute = -1;

	/** Number of sub-jobs per day */
	private int subJobsPerDay;

	/** Last number of sub-jobs per day */
	private int lastSubJobsPerDay = -1;

	/** Execution point ID */
	private int executionPointID;

	/** Maximum size of execution history */
	private int executionHistorySize = 1000;

	/** Execution history (last n executed methods) */
	private List<ExecutionPoint> executionHistory;

	/** Nano time of last minute */
	private long lastMinuteNanoTime;

	/** Nano time of last day */
	private long lastDayNanoTime;

	/** Data container */
	private Buffer buffer;

	/** Snapshot of a last collected data */
	private MonitoringServiceData lastSnapshot;

	/**
	 * Sets the factory.
	 * 
	 * @param aFactory
	 *            Factory to set
	 */
	public void setFactory(final SpoolerFactory aFactory) {
		factory = aFactory;
	}

	/**
	 * Sets the size of execution history.
	 * 
	 * @param aExecutionHistorySize is the size of execution history to set
	 */
	public void setExecutionHistorySize(final int aExecutionHistorySize) {
		executionHistorySize = aExecutionHistorySize;
	}

	/** Starts the service */
	public void start() throws Exception {
		// The buffer and the monitors must exist before listeners are registered and before
		// updateData, because callbacks and collectData use them.
		buffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(
				BUFFER_SIZE));
		infoJobStateMonitor = new InfoJobStateMonitor(factory);
		spoolJobStateMonitor = new SpoolJobStateMonitor(factory);
		executionHistory = new ArrayList<ExecutionPoint>();
		factory.getSpooler().getJobHandler().addInfoJobEventListener(this);
		factory.getSpooler().getJobHandler().addSpoolJobEventListener(this);
		lastMinuteNanoTime = System.nanoTime();
		lastDayNanoTime = System.nanoTime();
		lastJobsPerMinute = 0;
		lastJobsPerDay = 0;
		lastSubJobsPerMinute = 0;
		lastSubJobsPerDay = 0;
		updateMonitoredPrintersList();
		updateData();
		log.info("started");
	}

	/**
	 * This method is called as soon as whole spooler system has been started
	 * and can process data. 
	 */
	public void notifyOfSystemStarted() {
		// Each monitor starts independently. A failure in one is logged and does not block the
		// other or the updateData that follows. Both default to off unless the property is true.
		try {
			if (Config.getBooleanProperty("spooler.monitor.state-info-job-monitor.enabled", false)) {
				infoJobStateMonitor.start();
			} else {
				log.info("skipping info-job-state-monitor start");
			}

		} catch (Exception e) {
			log.error("can't start info-job-state-monitor", e);
		}
		
		try {
			if (Config.getBooleanProperty("spooler.monitor.state-spool-job-monitor.enabled", false)) {
				spoolJobStateMonitor.start();
			} else {
				log.info("skipping spool-job-state-monitor start");
			}

		} catch (Exception e) {
			log.error("can't start spool-job-state-monitor", e);
		}
		
		// Refreshes the snapshot so the monitor statuses seen after system start are reflected.
		updateData();
	}

	/** Stops all monitor threads */
	public void stop() {
		// Calling this before start() throws NullPointerException, since the monitors and the
		// history are created only in start().
		infoJobStateMonitor.stop();
		spoolJobStateMonitor.stop();
		executionHistory.clear();
		factory.getSpooler().getJobHandler().removeInfoJobEventListener(this);
		factory.getSpooler().getJobHandler().removeSpoolJobEventListener(this);
		log.info("stopped");
	}

	/**
	 * Resets info jobs monitor.
	 * 
	 * @return If <code>true</code> then info main job state monitor has been
	 *         switched on. Otherwise it was switched off already.
	 * @throws Exception
	 */
	public boolean resetInfoJobs() throws Exception {
		return infoJobStateMonitor.reset();
	}

	/**
	 * Resets spool jobs monitor.
	 * 
	 * @return If <code>true</code> then spool jobs monitor state monitor has
	 *         been switched on. Otherwise it was switched off already.
	 * @throws Exception
	 */
	public boolean resetSpoolJobs() throws Exception {
		return spoolJobStateMonitor.reset();
	}

	/**
	 * Starts info jobs monitor.
	 * 
	 * @return If <code>true</code> then info main job state monitor has been
	 *         started. Otherwise it was started already.
	 * @throws Exception
	 */
	public boolean startInfoJobs() throws Exception {
		return infoJobStateMonitor.start();
	}

	/**
	 * Starts spool jobs monitor.
	 * 
	 * @return If <code>true</code> then spool jobs monitor has been started.
	 *         Otherwise it was started already.
	 * @throws Exception
	 */
	public boolean startSpoolJobs() throws Exception {
		return spoolJobStateMonitor.start();
	}

	/**
	 * Stops info jobs monitor.
	 * 
	 * @return If <code>true</code> then info main job state monitor has been
	 *         stopped. Otherwise it was stopped already.
	 */
	public boolean stopInfoJobs() {
		return infoJobStateMonitor.stop();
	}

	/**
	 * Stops spool jobs monitor.
	 * 
	 * @return If <code>true</code> then spool jobs monitor has been stopped.
	 *         Otherwise it was stopped already.
	 */
	public boolean stopSpoolJobs() {
		return spoolJobStateMonitor.stop();
	}

	/** Returns status of the spool jobs monitor. */
	public AbstractJobsMonitor.Status getSpoolJobsStatus() {
		return spoolJobStateMonitor.getMonitorStatus();
	}

	/** Returns status of the info jobs monitor. */
	public AbstractJobsMonitor.Status getInfoJobsStatus() {
		return infoJobStateMonitor.getMonitorStatus();
	}

	/** @return last recorded jobs per minute */
	public int getJobsPerMinute() {
		// Integer division runs before the float cast and before Math.round, so fractions are
		// lost. Example: 7 jobs this minute, 5 last minute, 30 seconds elapsed gives 12 / (1 + 0)
		// = 12. The divisor is only whole elapsed intervals, so 0 before the first full minute.
		return Math.round(lastJobsPerMinute >= 0 ? (float) ((jobsPerMinute + lastJobsPerMinute) / (1 + getTimeForAverage(
				lastMinuteNanoTime, NANOSECONDS_IN_MINUTE)))
				: (jobsPerMinute / getTimeForAverage(lastMinuteNanoTime,
						NANOSECONDS_IN_MINUTE)));
	}

	/** @return last recorded jobs per day */
	public int getJobsPerDay() {
		return Math.round(lastJobsPerDay >= 0 ? (float) ((jobsPerDay + lastJobsPerDay) / (1 + getTimeForAverage(
				lastDayNanoTime, NANOSECONDS_IN_DAY)))
				: (jobsPerDay / getTimeForAverage(lastDayNanoTime,
						NANOSECONDS_IN_DAY)));
	}

	/** @return last recorded subjobs per minute */
	public int getSubJobsPerMinute() {
		return Math
				.round(lastSubJobsPerMinute >= 0 ? (float) ((subJobsPerMinute + lastSubJobsPerMinute) / (1 + getTimeForAverage(
						lastMinuteNanoTime, NANOSECONDS_IN_MINUTE)))
						: (subJobsPerMinute / getTimeForAverage(
								lastMinuteNanoTime, NANOSECONDS_IN_MINUTE)));
	}

	/** @return last recorded subjobs per day */
	public int getSubJobsPerDay() {
		return Math
				.round(lastSubJobsPerDay >= 0 ? (float) ((subJobsPerDay + lastSubJobsPerDay) / (1 + getTimeForAverage(
						lastDayNanoTime, NANOSECONDS_IN_DAY)))
						: (subJobsPerDay / getTimeForAverage(lastDayNanoTime,
								NANOSECONDS_IN_DAY)));
	}

	/** Calculates proper time (nanos -&gt; period defined by aTimeInterval) */
	private long getTimeForAverage(final long aLastTime, long aTimeInterval) {
		// Whole intervals elapsed since aLastTime, rounded down. Example: 90 s since
		// lastMinuteNanoTime with a one-minute interval gives 1. System.nanoTime differences are
		// used, so the result does not move when the wall clock changes.
		return ((System.nanoTime() - aLastTime) / aTimeInterval);
	}

	/** Occurs every minute and recalculates corresponding counters */
	public synchronized void onMinute() {
		// The snapshot is taken before the counters are reset, so each stored item carries the
		// full count of the minute that just ended.
		updateData();
		lastJobsPerMinute = jobsPerMinute;
		lastSubJobsPerMinute = subJobsPerMinute;
		jobsPerMinute = 0;
		subJobsPerMinute = 0;
		lastMinuteNanoTime = System.nanoTime();
	}

	/** Updates collected data */
	private void updateData() {
		// collectData runs outside the monitor lock because it queries many spooler components.
		// Only the publication of lastSnapshot is synchronized.
		MonitoringServiceData nextItem = collectData();
		// The buffer is a synchronized circular FIFO of 1440 entries, one per onMinute, so about
		// one day of history. Once full, the oldest entry is evicted on add.
		buffer.add(caclucateAverages(buffer, nextItem));
		synchronized (this) {
			// The snapshot stored here is the same object that was put into the buffer. Averages
			// are written into it by caclucateAverages.
			lastSnapshot = nextItem;
		}
	}

	/** Occurs every day and recalculates corresponding counters */
	public synchronized void onDay() {
		// Unlike onMinute, this does not call updateData.
		lastJobsPerDay = jobsPerDay;
		lastSubJobsPerDay = subJobsPerDay;
		jobsPerDay = 0;
		subJobsPerDay = 0;
		lastDayNanoTime = System.nanoTime();
	}

	/** Callback method. */
	@Override
	public synchronized void infoJobCommited(final InfoJob aInfoJob) {
		jobsPerMinute++;
		jobsPerDay++;
	}

	/** Callback method. */
	@Override
	public void infoJobCreated(final InfoJob aInfoJob) {

	}

	/** Callback method. */
	@Override
	public void infoJobDeleted(final InfoJob aInfoJob) {

	}

	/** Callback method. */
	@Override
	public void infoJobStateUpdated(
			final InfoJob aInfoJob,
			final SpoolJob aJob,
			final java.lang.Integer aOldState,
			final java.lang.Integer aNewState) {

	}

	/** Callback method. */
	@Override
	public void infoJobUpdated(final InfoJob aInfoJob, final SpoolJob aJob) {

	}

	/** Callback method. */
	@Override
	public void spoolJobDeleted(final SpoolJob aJob) {

	}

	/** Callback method. */
	@Override
	public void spoolJobStateUpdated(
			final SpoolJob aJob,
			final java.lang.Integer aOldState,
			final java.lang.Integer aNewState) {

	}

	/** Callback method. */
	@Override
	public synchronized void spoolJobCreated(final SpoolJob aJob) {
		subJobsPerMinute++;
		subJobsPerDay++;
	}

	/**
	 * Starts execution timer.
	 * 
	 * @param aExecutionPointID
	 *            Class name plus method name responsible for execution
	 * @param aExecutionPointDetails
	 *            String providing additional details for execution point
	 *            (return / error / comment ..)
	 * @return Execution point to later on close
	 */
	public synchronized ExecutionPoint startExecutionTimer(
			final String aExecutionPointID,
			final String aExecutionPointDetails) {
		// The ID counter increments under the lock, so IDs are unique per service instance until
		// the int overflows.
		return new ExecutionPoint(executionPointID++, aExecutionPointID,
				aExecutionPointDetails, System.currentTimeMillis());
	}

	/**
	 * Stops execution timer and records the point in the execution history.
	 * 
	 * @param aPoint
	 *            Execution point to close
	 */
	public void stopExecutionTimer(final ExecutionPoint aPoint) {
		synchronized (this) {
			if (executionHistory.size() >= executionHistorySize) {
				// When the history is full, the oldest quarter is dropped rather than one entry.
				// Example: with size 1000, entries 250..999 are kept (750), so trimming happens
				// again only after 250 more stops. A size of 0 or less trims on every call and
				// keeps three quarters of whatever is there.
				executionHistory = new ArrayList<ExecutionPoint>(
						executionHistory.subList(executionHistory.size() / 4,
								executionHistory.size()));
			}
			aPoint.setExecutionStop(System.currentTimeMillis());
			executionHistory.add(aPoint);
		}
	}

	/**
	 * @return Closed execution points.
	 */
	public List<ExecutionPoint> getExecutionHistory() {
		synchronized (this) {
			return new ArrayList<ExecutionPoint>(executionHistory);
		}
	}

	/** Returns the last snapshot of monitoring collected data */
	public MonitoringServiceData getData() {
		// Read without the lock. The value is null until start() has run updateData.
		return lastSnapshot;
	}

	/** Method which calculates new averages in data collected so far */
	private MonitoringServiceData caclucateAverages(final Buffer aBuffer,
			final MonitoringServiceData aData) {
		AverageTimedBuilder<MonitoringServiceData> dataBuilder = MonitoringServiceData
				.getAverageBuilder(new Date());
		// collect all values
		for (final Iterator<MonitoringServiceData> it = aBuffer.iterator(); it
				.hasNext();) {
			MonitoringServiceData data = it.next();
			dataBuilder.update(data, data.created);
		}
		// add latest values manually
		dataBuilder.update(aData, aData.created);
		// update averages
		dataBuilder.setAverages(aData);
		return aData;
	}

	/** Collects data from various components and place them into data container */
	private MonitoringServiceData collectData() {
		SpoolerInt spooler = factory.getSpooler();

		MonitoringServiceData data = new MonitoringServiceData();
		data.activeThreads = Thread.activeCount();

		// scanners
		data.infoJobsMonitorStatus = infoJobStateMonitor.getMonitorStatus();
		data.infoJobsGroups = infoJobStateMonitor.getMonitorData();
		data.spoolJobsMonitorStatus = spoolJobStateMonitor.getMonitorStatus();
		data.spoolJobsGroups = spoolJobStateMonitor.getMonitorData();

		// event queues
		try {
			data.jobEventsQueueSize = spooler.getJobHandler().getEventQueueSize();
			data.infoJobEventsQueueSize = spooler.getInfoJobQueueProcessingService().getEventQueueSize();
		} catch (Exception e) {
			data.jobEventsQueueSize = 0;
			data.infoJobEventsQueueSize = 0;
		}

		// Known systems
		try {
			data.systems = spooler.getEOMSRegistry().getAllKnownSystems();
		} catch (Exception e) {
			data.systems = new ArrayList<>();
		}

		// active print processes
		try {
			data.activePrintProcesses = spooler.getPrinterManager().getCurrentActivePrintProcesses();
			data.maxActivePrintProcesses = spooler.getPrinterManager().getMaxActivePrintProcesses();
		} catch (Exception e) {
			data.activePrintProcesses = 0;
			data.maxActivePrintProcesses = 0;
		}

		// printers
		List<PrinterData> printers = new ArrayList<MonitoringServiceData.PrinterData>();
		// An exception part way through keeps the printers already added. Descriptors not found by
		// locator are skipped.
		try {
			if (monitorAllPrinters) {
				for (final Iterator<PrinterDescriptor> it = spooler
						.getPrinterManager().enumerate().iterator(); it
						.hasNext();) {
					printers.add(createPrinterData(it.next()));
				}
			} else {
				for (final Iterator<PrinterLocator> it = printersToMonitor
						.iterator(); it.hasNext();) {
					PrinterDescriptor printer = spooler.getPrinterManager()
							.findPrinterDescriptorByLocator(it.next());
					if (printer != null) {
						printers.add(createPrinterData(printer));
					}
				}
			}
		} catch (Exception e) {
			// keep the printers collected so far
		}
		data.printers = printers;

		// various states
		data.isDirectoryScanActive = spooler.getConfig().isDirectoryScan();
		data.isLPDActive = spooler.getConfig().isLPDactiv();
		data.isSAPActive = spooler.getConfig().isSAPactiv();
		data.isOMSActive = spooler.getConfig().isUPSIn_activ();

		// queues
		data.lpdPoolSize = spooler.getCurrentLPDPoolSize();
		data.maxLPDPoolSize = spooler.getMaxLPDPoolSize();
		data.currentSAPJobsPoolSize = spooler.getCurrentSAPJobsPoolSize();
		data.maxCurrentSAPJobsPoolSize = spooler.getMaxSAPJobsPoolSize();
		data.pendingSAPJobsPoolSize = spooler.getPendingSAPJobsPoolSize();

		// job activity
		data.jobsPerMin = jobsPerMinute;
		data.jobsPerDay = jobsPerDay;
		data.subJobsPerMin = subJobsPerMinute;
		data.subJobsPerDay = subJobsPerDay;

		return data;
	}

	/** Creates printer data object */
	private PrinterData createPrinterData(final PrinterDescriptor aPrinter) {
		return new PrinterData(aPrinter.getPrinterLocator().getPrinterID(),
				aPrinter.getName(), aPrinter.isPaused(),
				aPrinter.isRedirected(), (aPrinter.getRedirectionLocator() != null ? aPrinter
						.getRedirectionLocator().getPrinterID().longValue() : -1L), aPrinter.getQueueSize());
	}
	
	/** Method which interpretes list of printers to monitor. */
	private void updateMonitoredPrintersList() {
		final String printerNamesProp = Config.getProperties().getProperty("spooler.monitor.printers");
		monitorAllPrinters = false;
		List<PrinterLocator> p = new ArrayList<PrinterLocator>();
		if (printerNamesProp != null) {
			// "*" (surrounding spaces ignored) selects every printer the manager enumerates. A
			// missing property monitors none.
			if ("*".equals(printerNamesProp.trim())) {
				monitorAllPrinters = true;
			} else {
				// split and prepare locators
				List<String> printerIds = Arrays.asList(printerNamesProp
						.split(","));
				for (final Iterator<String> it = printerIds.iterator(); it
						.hasNext();) {
					try {
						// Entries that are not numeric IDs, including empty ones from ",,", are
						// silently skipped. Duplicates are kept and so are reported twice.
						p.add(new PrinterLocator(Long.valueOf(Long.parseLong(it.next().trim()))));
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
		printersToMonitor = p;
	}

}

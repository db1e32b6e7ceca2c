/*
 * Collects spooler runtime statistics: it registers itself as a listener for committed info jobs
 * and created spool jobs to count throughput. On each refresh it builds a MonitoringServiceData
 * snapshot from the spooler's queues, printers and pools and from two job-state monitors.
 * setFactory() must precede start(), and start() must run before the monitoring methods, because
 * it creates the buffer, the monitors and the history list they use. Each snapshot gets averages
 * over the bounded snapshot buffer and is published for getData(), while onMinute() and onDay()
 * roll the rate counters over. Separately it keeps a bounded history of execution points that
 * callers bracket with startExecutionTimer() and stopExecutionTimer().
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.eoms.EOMSRegistry;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

public class MonitoringService implements InfoJobEventListenerInt, SpoolJobEventListenerInt {
	private static final Logger log = Logger.getLogger("spooler.monitoring-service");
	
	//buffer size. afte 1440 minutes(24 hrs) the oldest data will discarded
	private static final int BUFFER_SIZE = 1440;
	
	/**
	 * Interval lengths in System.nanoTime units, used to turn elapsed time into a fraction of a
	 * minute or a day.
	 */
	private static final long NANOSECONDS_IN_MINUTE = 60000000000L;
	private static final long NANOSECONDS_IN_DAY = 86400000000000L;
	
	private SpoolerFactory factory;
	
	private InfoJobStateMonitor infoJobStateMonitor;
	private SpoolJobStateMonitor spoolJobStateMonitor;
	private List<PrinterLocator> printersToMonitor;
	private boolean monitorAllPrinters;
	
	/**
	 * Counts since the last onMinute()/onDay() rollover, bumped by the listener callbacks; the
	 * last* fields keep the total of the previous completed interval.
	 */
	private int jobsPerMinute;
	private int lastJobsPerMinute;
	private int jobsPerDay;
	private int lastJobsPerDay;

	private int subJobsPerMinute;
	/**
	 * A negative previous total makes getPerTime() extrapolate from the current interval alone;
	 * start() sets these to 0.
	 */
	private int lastSubJobsPerMinute = -1;
	private int subJobsPerDay;
	private int lastSubJobsPerDay = -1;
	
	/**
	 * Next ID handed out by startExecutionTimer(); starts at 0 and grows by one per call.
	 */
	private int executionPointID;
	/**
	 * Length at which stopExecutionTimer() drops the oldest quarter of the history.
	 */
	private int executionHistorySize = 1000;
	private List<ExecutionPoint> executionHistory;
	
	/**
	 * nanoTime at which the current minute and day intervals began; only differences to these are
	 * used, which suits the monotonic clock.
	 */
	private long lastMinuteNanoTime;
	private long lastDayNanoTime;

	/**
	 * Snapshots carrying their averages; once BUFFER_SIZE is reached the oldest is evicted, and
	 * the wrapper synchronizes each buffer call.
	 */
	private Buffer buffer;
	/**
	 * Latest published snapshot returned by getData(), replaced as a whole on each refresh.
	 */
	private MonitoringServiceData lastSnapshot;
	

	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

	
	public void setExecutionHistorySize(int aExecutionHistorySize) {
		executionHistorySize = aExecutionHistorySize;
	}

	
	public void start() throws Exception {
		// Capacity 1440 with one entry per refresh; the circular buffer discards its oldest entry
		// on overflow instead of refusing the add.
		buffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(BUFFER_SIZE));
		
		infoJobStateMonitor = new InfoJobStateMonitor(factory);
		spoolJobStateMonitor = new SpoolJobStateMonitor(factory);
		
		executionHistory = new ArrayList<ExecutionPoint>();
		
		// From here on the job handler calls infoJobCommited and spoolJobCreated, which increment
		// the counters.
		factory.getSpooler().getJobHandler().addInfoJobEventListener(this);
		factory.getSpooler().getJobHandler().addSpoolJobEventListener(this);
		
		lastMinuteNanoTime = System.nanoTime();
		lastDayNanoTime = System.nanoTime();
		
		lastJobsPerMinute = 0;
		lastJobsPerDay = 0;
		
		lastSubJobsPerMinute = 0;
		lastSubJobsPerDay = 0;

		// The printer selection is read from configuration only here, so a change to
		// spooler.monitor.printers takes effect on the next start().
		updateMonitoredPrintersList();
		// Publishes a first snapshot so getData() has a value before the first onMinute().
		updateData();
		
		log.info("started");
	}
	
	public void notifyOfSystemStarted() {
		//System started, so now the job state monitors are started if enabled.
		try {
			// Both monitors default to disabled; each start is wrapped separately so a failure in
			// one does not keep the other from starting.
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
		
		// Refreshes so the snapshot shows the monitors' new status without waiting for the next
		// onMinute().
		updateData();
	}
	

	/**
	 * Unregistering the listeners freezes the counters; the snapshot buffer and lastSnapshot are
	 * kept, so getData() still returns the last values.
	 */
	public void stop() {
		infoJobStateMonitor.stop();
		spoolJobStateMonitor.stop();

		executionHistory.clear();
		
		factory.getSpooler().getJobHandler().removeInfoJobEventListener(this);
		factory.getSpooler().getJobHandler().removeSpoolJobEventListener(this);

		log.info("stopped");
	}

	
	public boolean resetInfoJobs() throws Exception {
		return infoJobStateMonitor.reset();
	}


	public boolean resetSpoolJobs() throws Exception {
		return spoolJobStateMonitor.reset();
	}


	public boolean startInfoJobs() throws Exception {
		return infoJobStateMonitor.start();
	}


	public boolean startSpoolJobs() throws Exception {
		return spoolJobStateMonitor.start();
	}
	
	
	public boolean stopInfoJobs() {
		return infoJobStateMonitor.stop();
	}
	
	
	public boolean stopSpoolJobs() {
		return spoolJobStateMonitor.stop();
	}


	public AbstractJobsMonitor.Status getSpoolJobsStatus() {
		return spoolJobStateMonitor.getMonitorStatus();
	}


	public AbstractJobsMonitor.Status getInfoJobsStatus() {
		return infoJobStateMonitor.getMonitorStatus();
	}

	
	public int getJobsPerMinute() {
		return getPerMinute(jobsPerMinute, lastJobsPerMinute);
	}


	public int getJobsPerDay() {
		return getPerDay(jobsPerDay, lastJobsPerDay);
	}
	
	
	public int getSubJobsPerMinute() {
		return getPerMinute(subJobsPerMinute, lastSubJobsPerMinute);
	}
	
	
	public int getSubJobsPerDay() {
		return getPerDay(subJobsPerDay, lastSubJobsPerDay);
	}

	
	private int getPerMinute(int aPerMinute, int aLastPerMinute) {
		return getPerTime(aPerMinute, aLastPerMinute, getTimeForAverage(lastMinuteNanoTime, NANOSECONDS_IN_MINUTE));
	}


	private int getPerDay(int aPerDay, int aLastPerDay) {
		return getPerTime(aPerDay, aLastPerDay, getTimeForAverage(lastDayNanoTime, NANOSECONDS_IN_DAY));
	}

	
	/**
	 * With a previous total it computes (last + current) / (1 + elapsed fraction): last 30,
	 * current 15, half the minute gone gives 45 / 1.5 = 30. With a negative last it computes
	 * current / elapsed fraction, e.g. 15 / 0.5 = 30. The int sum divided by a float yields a
	 * float, rounded to the nearest int.
	 */
	private int getPerTime(int aPerTime, int aLastPerTime, float aTimeForAverage) {
		return Math.round((aLastPerTime >= 0 ? 
						   ((aLastPerTime + aPerTime) / (1 + aTimeForAverage)) :
						   (aPerTime / aTimeForAverage)));
	}


	/**
	 * Elapsed time as a fraction of the interval: 30 s since the last minute rollover gives 0.5.
	 * The long difference is cast to float before dividing so the fraction is not truncated.
	 */
	private float getTimeForAverage(long aLastTime, long aTimeInterval) {
		return (float)(System.nanoTime() - aLastTime) / aTimeInterval;
	}

	
	/**
	 * Rolls the minute counters: the finished interval's totals move to the last* fields, the
	 * counters restart at 0 and the interval start is reset, so the rate getters blend against the
	 * new previous total.
	 */
	public synchronized void onMinute() {
		updateData(); //call it first, because it uses jobsPerMinute & subJobsPerMinute values
		
		lastJobsPerMinute = jobsPerMinute;
		lastSubJobsPerMinute = subJobsPerMinute;
		
		jobsPerMinute = 0;
		subJobsPerMinute = 0;
		
		lastMinuteNanoTime = System.nanoTime();
	}


	/**
	 * Builds a snapshot, fills in its averages over the buffered history plus itself, buffers it
	 * and then publishes it. The assignment is locked because start() and notifyOfSystemStarted()
	 * call this without holding the monitor.
	 */
	private void updateData() {
		MonitoringServiceData nextItem = collectData();
		
		buffer.add(calculateAverages(buffer, nextItem));
		
		synchronized (this) {
			lastSnapshot = nextItem;
		}
	}
	

	/**
	 * Same rollover as onMinute() for the daily counters, but it takes no snapshot.
	 */
	public synchronized void onDay() {
		lastJobsPerDay = jobsPerDay;
		lastSubJobsPerDay = subJobsPerDay;
		
		jobsPerDay = 0;
		subJobsPerDay = 0;
		
		lastDayNanoTime = System.nanoTime();
	}

	
	@Override
	public synchronized void infoJobCommited(InfoJob aInfoJob) {
		jobsPerMinute++;
		jobsPerDay++;
	}


	@Override
	public synchronized void spoolJobCreated(SpoolJob aJob) {
		subJobsPerMinute++;
		subJobsPerDay++;
	}

	
	/**
	 * IDs are assigned under the lock so concurrent callers never get the same one; the start time
	 * is wall-clock milliseconds.
	 */
	public synchronized ExecutionPoint startExecutionTimer(String aExecutionPointID, String aExecutionPointDetails) {
		return new ExecutionPoint(executionPointID++, 
				aExecutionPointID, 
				aExecutionPointDetails, 
				System.currentTimeMillis());
	}
	

	/**
	 * Records the stop time and appends the point; a point that is never stopped never enters the
	 * history. At the size limit the oldest quarter is cut away into a new list: with 1000
	 * entries, subList(250, 1000) keeps 750 and the new point makes 751.
	 */
	public void stopExecutionTimer(ExecutionPoint aPoint) {
		synchronized (this) {
			if (executionHistory.size() >= executionHistorySize) {
				executionHistory = new ArrayList<ExecutionPoint>(
						executionHistory.subList(executionHistory.size() / 4, 
												 executionHistory.size()));
			}
			
			aPoint.setExecutionStop(System.currentTimeMillis());
			executionHistory.add(aPoint);
		}
	}

	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while timers keep adding points.
	 */
	public List<ExecutionPoint> getExecutionHistory() {
		ArrayList<ExecutionPoint> list;
		synchronized (this) {
			list = new ArrayList<ExecutionPoint>(executionHistory);
		}
		
		return list;
	}
	
	
	/**
	 * Reads the published snapshot without locking; it is null until start() has run.
	 */
	public MonitoringServiceData getData() {
		return lastSnapshot;
	}

	
	/**
	 * Feeds every buffered snapshot and then the new one to the average builder, keyed by creation
	 * time, and writes the averages into the new snapshot itself, which is returned for buffering.
	 * The new item is not in the buffer yet, hence the explicit extra update.
	 */
	private MonitoringServiceData calculateAverages(Buffer aBuffer, MonitoringServiceData aData) {
		AverageTimedBuilder<MonitoringServiceData> dataBuilder = MonitoringServiceData.getAverageBuilder(new Date());
		
		for (Object item: aBuffer) {
			MonitoringServiceData data = (MonitoringServiceData) item;
			dataBuilder.update(data, data.created);
		}
		
		dataBuilder.update(aData, aData.created);
		dataBuilder.setAverages(aData);

		return aData;
	}
	
	
	/**
	 * Spooler queries that may throw are guarded: queue sizes and print-process counts fall back
	 * to 0, systems to an empty list, and a failure while listing printers keeps the printers
	 * gathered before it. Configuration flags, LPD pool sizes and the counters are read unguarded.
	 */
	@SuppressWarnings("unchecked")
	private MonitoringServiceData collectData() {
		SpoolerInt spooler = factory.getSpooler();
		MonitoringServiceData data = new MonitoringServiceData();
		
		data.activeThreads =  Thread.activeCount();
		
		data.infoJobsMonitorStatus = infoJobStateMonitor.getMonitorStatus();
		data.infoJobsGroups = infoJobStateMonitor.getMonitorData();

		data.spoolJobsMonitorStatus = spoolJobStateMonitor.getMonitorStatus();
		data.spoolJobsGroups = spoolJobStateMonitor.getMonitorData();
		
		try {
			data.jobEventsQueueSize = spooler.getJobHandler().getEventQueueSize();
			data.infoJobEventsQueueSize = spooler.getInfoJobQueueProcessingService().getEventQueueSize();
		} catch (Exception e) {
			data.jobEventsQueueSize = 0;
			data.infoJobEventsQueueSize = 0;
		}
		
		try {
			data.systems = spooler.getEOMSRegistry().getAllKnownSystems();
		} catch (Exception e) {
			data.systems = new ArrayList<EOMSRegistry.SystemDescriptor>();
		}
			
		try {
			data.activePrintProcesses = spooler.getPrinterManager().getCurrentActivePrintProcesses();
			data.maxActivePrintProcesses = spooler.getPrinterManager().getMaxActivePrintProcesses();
		} catch (Exception e) {
			data.activePrintProcesses = 0;
			data.maxActivePrintProcesses = 0;
		}
		
		List<MonitoringServiceData.PrinterData> printers = new ArrayList<MonitoringServiceData.PrinterData>();
		
		try {
			// With '*' every printer the manager enumerates is reported; otherwise only configured
			// IDs the manager resolves, with unresolved ones skipped.
			if (monitorAllPrinters) {
				for (Object descriptor : spooler.getPrinterManager().enumerate()) {
					printers.add(createPrinterData((PrinterDescriptor) descriptor));
				}
			} else {
				for (PrinterLocator locator : printersToMonitor) {
					PrinterDescriptor printer = spooler.getPrinterManager().findPrinterDescriptorByLocator(locator);
					if (printer != null) printers.add(createPrinterData(printer));
				}
			}
		} catch (Exception e) {}
		
		data.printers = printers;
		
		data.isDirectoryScanActive = spooler.getConfig().isDirectoryScan();
		data.isLPDActive = spooler.getConfig().isLPDactiv();
		data.isOMSActive = spooler.getConfig().isUPSIn_activ();
		data.lpdPoolSize = spooler.getCurrentLPDPoolSize();
		data.maxLPDPoolSize = spooler.getMaxLPDPoolSize();
	
		// Raw counts of the current, still running minute and day, not the blended rates of the
		// getters.
		data.jobsPerMin = jobsPerMinute;
		data.jobsPerDay = jobsPerDay;
		
		data.subJobsPerMin = subJobsPerMinute;
		data.subJobsPerDay = subJobsPerDay;
		
		return data;
	}

	
	/**
	 * redirectedTo is the redirection target's ID, or -1 when the printer has no redirection
	 * locator.
	 */
	private MonitoringServiceData.PrinterData createPrinterData(PrinterDescriptor aPrinter) {
		return new MonitoringServiceData.PrinterData(aPrinter.getPrinterLocator().getPrinterID(), 
							   aPrinter.getName(), 
							   aPrinter.isPaused(), 
							   aPrinter.isRedirected(), 
							   aPrinter.getRedirectionLocator() != null ? 
									   aPrinter.getRedirectionLocator().getPrinterID().longValue() : 
									   -1,
							   aPrinter.getQueueSize());
	}

	
	/**
	 * spooler.monitor.printers unset means no printers, '*' means all, otherwise it is a
	 * comma-separated list of numeric IDs. An entry that fails to parse is skipped, so '12, abc,7'
	 * yields locators for 12 and 7.
	 */
	private void updateMonitoredPrintersList() {
		String printerNamesProp = Config.getProperties().getProperty("spooler.monitor.printers");
		
		monitorAllPrinters = false;
		
		List<PrinterLocator> p = new ArrayList<PrinterLocator>();
		if (printerNamesProp != null) {
			if ("*".equals(printerNamesProp.trim())) {
				monitorAllPrinters = true;
			} else {
				String[] printerIds = printerNamesProp.split(",");
				for (String id: printerIds) {
					try {
						p.add(new PrinterLocator(Long.parseLong(id.trim())));
					} catch (Exception e) { }
				}
			}
		}
		
		printersToMonitor = p;
	}
	
	
}

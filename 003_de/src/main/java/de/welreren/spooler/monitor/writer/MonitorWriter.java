/*
 * Each call to run samples the spooler's event queue sizes, daemon and executor counters,
 * connection, job and printer counts, JVM heap and thread figures, job rates from the monitoring
 * service, and LPD pool sizes. Each value goes to the values writer under its ValuesWriter name,
 * and one write call then outputs the round. Any exception is logged and swallowed, so a caller
 * that runs this repeatedly keeps getting rounds. close passes closing on to the values writer
 * only when that writer is Closeable.
 */
package de.welreren.spooler.monitor.writer;

import com.lh.spooler.EventExecuter;
import com.lh.spooler.Plugin;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobChannel;
import com.lh.util.Streams;

import de.welreren.spooler.monitor.MonitoringService;

import java.io.Closeable;

import org.apache.log4j.Logger;

public class MonitorWriter implements Runnable, Closeable
	{
    private static final Logger log = Logger.getLogger("spooler.monitor-writer");

	private final SpoolerInt spooler;
	/**
	 * Receives every round; the output format and destination depend entirely on which
	 * ValuesWriter implementation is passed in.
	 */
	private final ValuesWriter valuesWriter;

	public MonitorWriter(
	    SpoolerInt aSpooler,
	    ValuesWriter aValuesWriter
	    )
		{
		spooler = aSpooler;
		valuesWriter = aValuesWriter;
		}

	@Override
	public void run()
		{
		try
			{
	        // Fetched once per round and used for the four rate values further down.
	        MonitoringService monitoringService = spooler.getMonitoringService();

	        // add returns the writer, so the calls chain and end in a single write. If a getter
	        // throws partway, write is never reached: the CSV writer keeps the values already
	        // added in its map, and the log writers keep them in their builder, so they come out
	        // with the next round.
	        valuesWriter
	            .add(ValuesWriter.JOB_HANDLER_EVENT_QUEUE, spooler.getJobHandler().getEventQueueSize())
	            .add(ValuesWriter.INFO_JOB_PROCESSING_EVENT_QUEUE, spooler.getInfoJobQueueProcessingService().getEventQueueSize())

	            .add(ValuesWriter.JOB_CHANNEL, JobChannel.getCounter())
	            .add(ValuesWriter.PROGRAM_DAEMON, spooler.getProgramExecutor().getProcessCounter())
	            .add(ValuesWriter.PLUGIN_DAEMON, Plugin.getCounter())
	            .add(ValuesWriter.PRINTER_DAEMON, spooler.getPrinterManager().getCurrentActivePrintProcesses())
	            .add(ValuesWriter.EVENT_EXECUTOR, EventExecuter.getCounter())

	            .add(ValuesWriter.CLIENT_CONNECTIONS, Connection.getBroadcastConnectionsNumber())
	            .add(ValuesWriter.JOBS_COUNTER, spooler.getJobHandler().getJobsNumber())
	            .add(ValuesWriter.PRINTERS_COUNTER, spooler.getPrinterManager().enumerate().size())

	            .add(ValuesWriter.HEAP_CURRENT, Runtime.getRuntime().totalMemory())
	            .add(ValuesWriter.HEAP_MAX, Runtime.getRuntime().maxMemory())
	            .add(ValuesWriter.HEAP_FREE, Runtime.getRuntime().freeMemory())
	            .add(ValuesWriter.ACTIVE_THREADS, Thread.activeCount())

	            .add(ValuesWriter.JOBS_PER_MINUTE, monitoringService.getJobsPerMinute())
	            .add(ValuesWriter.JOBS_PER_DAY, monitoringService.getJobsPerDay())
	            .add(ValuesWriter.INFO_JOBS_PER_MINUTE, monitoringService.getSubJobsPerMinute())
	            .add(ValuesWriter.INFO_JOBS_PER_DAY, monitoringService.getSubJobsPerDay())

	            .add(ValuesWriter.LPD_POOL_SIZE, spooler.getCurrentLPDPoolSize())
	            .add(ValuesWriter.LPD_MAX_POOL_SIZE, spooler.getMaxLPDPoolSize())

	            .write();
			}
		catch (Throwable t)
			{
		    /* catch everything so the periodic writer keeps running */
            log.error("can't write monitor data", t);
			}
		}

    @Override
    public void close()
        {
        // The remote InfluxDB writer is one such Closeable; it is closed through
        // Streams.closeSilently.
        if (valuesWriter instanceof Closeable)
            Streams.closeSilently((Closeable) valuesWriter);
        }
    }

/* vim:set ts=4 sw=4 et: */

/*
 * Writes one status line per run() call to a named log4j logger: a timestamp followed by spooler
 * queue sizes, activity counters, memory figures, thread count, throughput figures and pool sizes,
 * all separated by semicolons. If any value fails to arrive, the error goes to a separate logger
 * and no line is written.
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.EventExecuter;
import com.lh.spooler.Plugin;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.JobChannel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class MonitorWriter implements Runnable
{
    /**
     * Pattern for the leading timestamp field: year, then day, then month, then the time of day.
     */
    public static final String DATE_FORMAT = "yyyy-dd-MM HH:mm:ss";
    
    private static final Logger log = Logger.getLogger("spooler.monitor-writer");
    
    private Logger writer;
    
    private SimpleDateFormat formatter;
    
    private SpoolerInt spooler;
    
    public MonitorWriter(SpoolerInt aSpooler, String aLoggerName)
    {
        // Rejects null or blank names up front; the spooler itself is not checked, so a null
        // spooler only shows up as a logged error on each run().
        if(aLoggerName == null || aLoggerName.trim().length() == 0)
        {
            throw new IllegalArgumentException("logger name can not be NULL or empty");
        }
        
        spooler = aSpooler;
        writer = Logger.getLogger(aLoggerName);
        formatter = new SimpleDateFormat(DATE_FORMAT);
    }
    
    public void run()
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            // Field order is the record layout, 24 fields in all (the timestamp plus 23 values),
            // so any reordering shifts the columns for whatever reads the log.
            sb.append(formatter.format(new Date()))
              .append(';')
              .append(spooler.getJobHandler().getEventQueueSize())
            .append(';')
              .append(spooler.getInfoJobQueueProcessingService().getEventQueueSize())
            .append(';')
              .append(JobChannel.getCounter())
            .append(';')
              .append(spooler.getProgramExecutor().getProcessCounter())
            .append(';')
              .append(Plugin.getCounter())
            .append(';')
              .append(spooler.getPrinterManager().getCurrentActivePrintProcesses())
            .append(';')
              .append(EventExecuter.getCounter())
            .append(';')
              .append(Connection.getBroadcastConnectionsNumber())
            .append(';')
              .append(spooler.getJobHandler().getJobsNumber())
            .append(';')
              .append(spooler.getPrinterManager().enumerate().size())
            .append(';')
              .append(Runtime.getRuntime().totalMemory())
            .append(';')
              .append(Runtime.getRuntime().maxMemory())
            .append(';')
              .append(Runtime.getRuntime().freeMemory())
            .append(';')
              .append(Thread.activeCount())
            .append(';')
              .append(spooler.getMonitoringService().getJobsPerMinute())
            .append(';')
              .append(spooler.getMonitoringService().getJobsPerDay())
            .append(';')
              .append(spooler.getMonitoringService().getSubJobsPerMinute())
            .append(';')
              .append(spooler.getMonitoringService().getSubJobsPerDay());
            sb.append(';')
              .append(spooler.getCurrentLPDPoolSize())
            .append(';')
              .append(spooler.getMaxLPDPoolSize())
            .append(';')
              .append(spooler.getCurrentSAPJobsPoolSize())
            .append(';')
              .append(spooler.getPendingSAPJobsPoolSize())
            .append(';')
              .append(spooler.getMaxSAPJobsPoolSize())
            ;
            // The line is written at INFO only after every value has been collected, so a failure
            // never produces a partial line.
            writer.info(sb.toString());
        }
        catch(Throwable t)
        {
            // Catching Throwable keeps an error in any getter from propagating out of run().
            log.error("can not update monitor's state", t);
        }
    }
}

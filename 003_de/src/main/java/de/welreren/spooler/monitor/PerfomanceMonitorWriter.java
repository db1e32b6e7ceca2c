/*
 * Copies newly finished execution timings from the monitoring service into a named log4j logger,
 * one semicolon-separated line per point. Each run takes a copy of the execution history and
 * writes only the points whose ID exceeds the highest ID written so far, so repeated runs do not
 * repeat lines. Any failure is logged and never leaves run().
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.SpoolerInt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PerfomanceMonitorWriter implements Runnable {
	private static final Logger log = Logger.getLogger("spooler.perfomance-monitor-writer");
	
	/**
	 * Highest execution point ID already written; -1 at first so the first run writes every point,
	 * since IDs start at 0.
	 */
	private long lastMonitoredID;
	private Logger writer;
	private SimpleDateFormat formatter;
	
	private SpoolerInt spooler;

	
	public PerfomanceMonitorWriter(SpoolerInt aSpooler, String aLoggerName) {
		// The name is required because all output goes to that logger.
		if (aLoggerName == null || aLoggerName.trim().length() == 0) {
			throw new IllegalArgumentException("logger name can not be NULL or empty");
		}
		
		spooler = aSpooler;
		writer = Logger.getLogger(aLoggerName);
		formatter = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
		
		lastMonitoredID = -1;
	}


	@Override
	public void run() {
		try {
			// The history is a copy, so iterating it needs no lock.
			List<ExecutionPoint> history = spooler.getMonitoringService().getExecutionHistory();
			
			Iterator<ExecutionPoint> it = history.iterator();
			while (it.hasNext()) {
				ExecutionPoint next = it.next();
				
				// Points at or below lastMonitoredID were written by an earlier run.
				if (next.getID() > lastMonitoredID) {
					lastMonitoredID = next.getID();
					
					StringBuffer sb = new StringBuffer();
					// Line layout: formatted start time; point name; details; execution time.
					sb.append(formatter.format(new Date(next.getExecutionStart())))
					  .append(';')
					  .append(next.getExecutionID())
					  .append(';')
					  .append(next.getExecutionDetails())
					  .append(';')
					  .append(next.getExecutionTime());
					
					writer.info(sb.toString());
				}
			}
			
		} catch (Throwable t) {
			log.error("can not update execution-monitor's state", t);
		}
	}

	
}

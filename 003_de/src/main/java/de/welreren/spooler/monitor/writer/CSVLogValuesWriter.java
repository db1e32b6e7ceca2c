/*
 * Collects one round of named values in a map, and on write logs a single semicolon-separated
 * line: the current time, then one value per column in CSV_ENTRIES order.
 */
package de.welreren.spooler.monitor.writer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class CSVLogValuesWriter extends AbstractLogValuesWriter
	{
	public static final String DATE_FORMAT = "yyyy-dd-MM HH:mm:ss";

	/**
	 * The fixed column order of every line; a value added under a name not in this list is stored
	 * but never written.
	 */
	private static final List<String> CSV_ENTRIES = Arrays.asList(
		"job_handler_event_queue",
		"info_job_processing_event_queue",
		"job_channel",
		"program_daemon",
		"plugin_daemon",
		"printer_daemon",
		"event_executor",
		"client_connections",
		"jobs_counter",
		"printers_counter",
		"heap_current",
		"heap_max",
		"heap_free",
		"active_threads",
		"jobs_per_minute",
		"jobs_per_day",
		"info_jobs_per_minute",
		"info_jobs_per_day",
	    "lpd_pool_size",
        "lpd_max_pool_size"
		);
	
	private final SimpleDateFormat formatter;
	private final Map<String, Long> data;

	public CSVLogValuesWriter(@Nonnull String aLoggerName)
		{
		super(aLoggerName);
		
		this.formatter = new SimpleDateFormat(DATE_FORMAT);
		this.data = new HashMap<>();
		}

	@Override
	public ValuesWriter add(@Nonnull String aName, long aValue)
		{
		// Adding the same name twice in one round keeps only the later value.
		data.put(aName, aValue);
		return this;
		}

	/**
	 * Columns with no value this round print -1, so a round with only heap_max added gives the
	 * timestamp, eighteen -1s and the value in the heap_max column. The map is cleared after the
	 * parent write, so nothing carries into the next round.
	 */
	@Override
	public void write()
		{
		// first append current date
		builder.append(formatter.format(new Date()));

		// now all other values
		for (String s : CSV_ENTRIES)
			builder.append(";").append(data.getOrDefault(s, -1L));
		
		// actually write data
		super.write();
		
		// clear for next round
		this.data.clear();
		}
	}

/* vim:set ts=4 sw=4 et: */
